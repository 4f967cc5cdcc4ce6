/*
 * Drives the Settings list of MainActivity, opened through MainScreen on a wide landscape screen
 * configuration. Each test taps a preference with click, works the dialog or list that opens
 * (colour picker, licence dialog, key editor, banner key list) and checks myconfig's static
 * fields. reload then wipes some of those fields and calls load_registry, so a value that comes
 * back must have been stored. openSettings clears the fragments myconfig holds and builds a new
 * screen, so each test starts from a fresh Settings pane.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Settings (MainActivity's item 3): each entry of Settingsfragment, on values chosen here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h640dp-land-xhdpi")
public class SettingsTest {

	private MainScreen screen;
	private MainActivity activity;

	@Before
	public void openSettings() {
		// the detail pane's fragments that an earlier test's activity left behind
		myconfig.fragment = null;
		myconfig.nativeFragment = null;
		screen = new MainScreen();
		activity = screen.activity;
		// Opens Settingsfragment in the detail container, where click and shown find it.
		screen.click(MainScreen.SETTINGS);
	}

	private Fragment shown() {
		return activity.getFragmentManager().findFragmentById(R.id.connect_detail_container);
	}

	/** Taps the entry with this key in Settingsfragment's list. */
	private void click(String key) {
		// Fails with a ClassCastException when another fragment holds the pane.
		Settingsfragment settings = (Settingsfragment) shown();
		ListView list = settings.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) list.performItemClick(null, i, adapter.getItemId(i));
		// Dialogs and fragments that the click posts appear only once the main looper is idled.
		ShadowLooper.idleMainLooper();
	}

	/** What load_registry gives after the static values are lost. */
	private static void reload() {
		// Clears the values under test so that a passing check after load_registry proves they
		// came from storage.
		myconfig.param_color_bg = 0;
		myconfig.key_array[tnvt.KEY_F1] = null;
		myconfig.knap_a = new String[0];
		myconfig.knap_b = new String[0];
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void aPickedColourIsSavedAndResetRestoresTheDefaults() {
		click("Background Color");
		ColorDialog picker = (ColorDialog) ShadowDialog.getLatestDialog();
		picker.red.setProgress(0x12);
		picker.green.setProgress(0x34);
		picker.blue.setProgress(0x56);
		picker.ok.performClick();
		assertFalse(picker.isShowing());
		// Progress values 0x12, 0x34 and 0x56 give the colour with full alpha: 0xFF123456.
		assertEquals(0xFF123456, myconfig.param_color_bg);
		reload();
		assertEquals(0xFF123456, myconfig.param_color_bg);

		// a dark button text colour is kept as picked, as in every other slot
		click("Button Color");
		picker = (ColorDialog) ShadowDialog.getLatestDialog();
		picker.red.setProgress(0x12);
		picker.green.setProgress(0x34);
		picker.blue.setProgress(0x56);
		picker.ok.performClick();
		assertEquals(0xFF123456, myconfig.param_color_button);

		click("Reset Colors");
		// The positive button of the confirm dialog resets all colours; the reloaded values are
		// the defaults.
		MainScreen.press(AlertDialog.BUTTON_POSITIVE);
		reload();
		assertEquals(0xFFAEFFFF, myconfig.param_color_bg);
		assertEquals(0xFF080808, myconfig.param_color_button);
	}

	@Test
	public void aWrongLicenceKeyShowsItsWarning() {
		click("License key");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.company)).setText("Some Company");
		((EditText) dialog.findViewById(R.id.key)).setText("0000-0000");
		dialog.findViewById(R.id.btnDone).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Wrong license name/key. Please check the spelling", MainScreen.message());
		assertFalse(myconfig.check_license());
		myconfig.param_licensekey = "";
		myconfig.load_registry(activity, false);
		assertEquals("0000-0000", myconfig.param_licensekey);
	}

	@Test
	public void anEditedKeyDefinitionIsWhatMyconfigHolds() {
		click("key_f1");
		EditTextPreference f1 = (EditTextPreference) ((Settingsfragment) shown()).findPreference("key_f1");
		f1.getEditText().setText("abc\\015");
		((AlertDialog) f1.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The definition is kept with its backslash escape as typed and shown as the summary.
		assertEquals("abc\\015", myconfig.key_array[tnvt.KEY_F1]);
		assertEquals("abc\\015", f1.getSummary().toString());
		// a colour picked next saves the whole configuration, the edited key with it
		click("Color Bold");
		((ColorDialog) ShadowDialog.getLatestDialog()).ok.performClick();
		// The reload proves the edited key was stored by the colour dialog's OK.
		reload();
		assertEquals("abc\\015", myconfig.key_array[tnvt.KEY_F1]);
	}

	@Test
	public void theLicenceTextAndTheVersionOpen() {
		click("License agreement");
		assertTrue(MainScreen.message().startsWith("Evaluation licence\n"));
		MainScreen.dialog().dismiss();

		click("Version");
		// Version starts MyAboutActivity and shows no dialog.
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyAboutActivity.class.getName(), about.getComponent().getClassName());
	}

	@Test
	public void aBannerKeyToggledOrDraggedIsSavedAndBackReturnsToSettings() {
		click("Key banner");
		ListView list = shown().getView().findViewById(R.id.ListView1);
		String[] keys = myconfig.knap_a.clone();
		// A tap on a row flips the leading "x" of that key; the row's checked mark follows whether
		// the key has the "x".
		list.performItemClick(null, 0, 0);
		String toggled = keys[0].startsWith("x") ? keys[0].substring(1) : "x" + keys[0];
		assertEquals(toggled, myconfig.knap_a[0]);
		assertEquals(!keys[0].startsWith("x"), ((DataModel) list.getAdapter().getItem(0)).checked);

		// the second row dragged down onto the fourth
		float x = 10, from = middle(list.getChildAt(1)), to = middle(list.getChildAt(3));
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (float y = from; y <= to; y += 10)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, to, 0));
		reload();
		assertArrayEquals(new String[] {toggled, keys[2], keys[3], keys[1]}, Arrays.copyOf(myconfig.knap_a, 4));

		shadowOf(activity).clickMenuItem(R.id.reset_item);
		reload();
		// The reset menu entry returns knap_a to the array as it stood when the list opened.
		assertArrayEquals(keys, myconfig.knap_a);
		shadowOf(activity).clickMenuItem(R.id.help_item);
		WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
		// Help opens a dialog whose WebView loads the banner keys help from the app's assets.
		assertEquals("file:///android_asset/helpbannerkeys.htm", shadowOf(help).getLastLoadedUrl());

		// BACK leaves the banner list and puts Settingsfragment back in the pane.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertTrue(shown() instanceof Settingsfragment);
		// another item of the list takes the pane: the settings put back by BACK leave it
		networkStatusTakesThePane();

		screen.click(MainScreen.SETTINGS);
		click("Key banner 2");
		// The second banner list works the same way on knap_b.
		String b0 = myconfig.knap_b[0];
		((ListView) shown().getView().findViewById(R.id.ListView1)).performItemClick(null, 0, 0);
		reload();
		assertEquals(b0.startsWith("x") ? b0.substring(1) : "x" + b0, myconfig.knap_b[0]);
		networkStatusTakesThePane();
	}

	private void networkStatusTakesThePane() {
		screen.click(MainScreen.NETWORK_STATUS);
		// Network status is a support-library fragment, so the platform manager's slot in the pane
		// is empty.
		assertEquals(null, shown());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container)
				instanceof netstatusfragment);
	}

	private static float middle(View row) {
		// The row's vertical middle, in the list's coordinates, where a touch lands on that row.
		return row.getTop() + row.getHeight() / 2f;
	}
}

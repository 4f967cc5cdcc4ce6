/*
 * Starts the settings, licence, about and session-editing activities under Robolectric, one at a
 * time, and checks what they show and store. The settings round trip walks the preference tree
 * with stored and fills every persistent entry with one of two value sets. It loads them into
 * myconfig, clears the store, saves from myconfig and expects the same values back. The tests
 * share myconfig's static fields and the default SharedPreferences, so the round trip restores the
 * defaults when it ends.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SettingsActivity, MyLicenseActivity, MyAboutActivity and MyDialogActivity, each started on its own. */
@RunWith(RobolectricTestRunner.class)
public class StartedScreensTest {

	/**
	 * Collects leaves depth first, descending into every group. It keeps only persistent entries
	 * whose class is a subclass of Preference, because a plain Preference holds no value to store.
	 */
	private static void stored(PreferenceGroup group, List<Preference> into) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) stored((PreferenceGroup) p, into);
			else if (p.isPersistent() && !(p.getClass() == Preference.class)) into.add(p);
		}
	}

	@Test
	public void settingsActivityShowsTheSettingsAndOpensTheLicence() {
		// Clicking the licence entry must queue a start of MyLicenseActivity.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference licence = settings.findPreference("License key");
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), licence);
		assertEquals(MyLicenseActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The key_UP summary must equal the string myconfig holds at index KEY_UP.
		assertEquals(myconfig.key_array[tnvt.KEY_UP], settings.findPreference("key_UP").getSummary());
	}

	/** Every entry that the settings screen stores is one that myconfig loads and saves again under its key. */
	@Test
	public void eachStoredSettingIsOneThatMyconfigLoadsAndSaves() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).create().get();
		List<Preference> entries = new ArrayList<>();
		stored(settings.getPreferenceScreen(), entries);
		// The lower bound of 60 makes the test fail if the walk finds almost nothing.
		assertTrue(entries.size() > 60);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);
		// Two passes with different values, so a value that only matches a default, or one left
		// from the first pass, cannot pass.
		for (boolean on : new boolean[] {true, false}) {
			Map<String, Object> values = new HashMap<>();
			for (Preference p : entries) {
				String key = p.getKey();
				// Each type gets a value it can hold: true or false for check boxes, High or Low
				// for lists, 17 or 9 for numeric text, and otherwise the key with a prefix, so
				// key_UP becomes akey_UP, then bkey_UP.
				if (p instanceof CheckBoxPreference) values.put(key, on);
				else if (p instanceof ListPreference) values.put(key, on ? "High" : "Low");
				else if ((((EditTextPreference) p).getEditText().getInputType() & InputType.TYPE_CLASS_NUMBER) != 0)
					values.put(key, on ? "17" : "9");
				else values.put(key, (on ? "a" : "b") + key);
			}
			SharedPreferences.Editor e = sp.edit();
			for (Map.Entry<String, Object> v : values.entrySet())
				if (v.getValue() instanceof Boolean) e.putBoolean(v.getKey(), (Boolean) v.getValue());
				else e.putString(v.getKey(), (String) v.getValue());
			// commit writes synchronously, so load_registry sees the new values.
			e.commit();
			myconfig.load_registry(settings, false);
			// After the clear, any value read back must have been written by save_registry from
			// myconfig's fields.
			sp.edit().clear().commit();
			myconfig.save_registry(settings);
			// The key is the assertion message, so a failure names the entry.
			for (Map.Entry<String, Object> v : values.entrySet())
				assertEquals(v.getKey(), v.getValue(), sp.getAll().get(v.getKey()));
		}
		// the defaults back for what runs next
		sp.edit().clear().commit();
		myconfig.load_registry(settings, false);
	}

	@Test
	public void myLicenseActivityRefusesAWrongKey() {
		Activity licence = Robolectric.buildActivity(MyLicenseActivity.class).setup().get();
		((EditText) licence.findViewById(R.id.company)).setText("Some Company");
		((EditText) licence.findViewById(R.id.key)).setText("1111-2222");
		licence.findViewById(R.id.btnOk).performClick();
		assertEquals("Wrong license name/key. Check the spelling", MainScreen.message());
		assertFalse(licence.isFinishing());
		// The entered key is kept in myconfig even though it was refused.
		assertEquals("1111-2222", myconfig.param_licensekey);
	}

	@Test
	public void myAboutActivityShowsTheLicenceState() {
		Activity about = Robolectric.buildActivity(MyAboutActivity.class).setup().get();
		String info = ((TextView) about.findViewById(R.id.licinfo)).getText().toString();
		assertTrue(info, info.length() > 0);
		about.findViewById(R.id.btnOk).performClick();
		assertTrue(about.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
	}

	@Test
	public void myDialogActivityEditsTheSessionAndAsksSshForAUser() {
		// Session 1 becomes a telnet host on port 23 with no user, and it is saved so the dialog
		// opens with it.
		myconfig.param_my_session = 1;
		myconfig.hostary[1].name = "box";
		myconfig.hostary[1].ip = "127.0.0.1";
		myconfig.hostary[1].port = "23";
		myconfig.hostary[1].user = "";
		myconfig.save_registry(RuntimeEnvironment.getApplication());
		ActivityController<MyDialogActivity> controller = Robolectric.buildActivity(MyDialogActivity.class).setup();
		MyDialogActivity editor = controller.get();
		assertEquals("box", editor.EditText_name.getText().toString());
		// Masking with TYPE_MASK_CLASS compares only the input class and ignores variation flags.
		assertEquals(InputType.TYPE_CLASS_TEXT, editor.EditText_ip.getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_TEXT, editor.EditText_s_password.getInputType() & InputType.TYPE_MASK_CLASS);

		editor.CheckBox_is_ssh.setChecked(true);
		// Ticking SSH changes the port field from 23 to 22.
		assertEquals("22", editor.EditText_port.getText().toString());
		editor.findViewById(R.id.btnOk).performClick();
		// Without a user, OK is refused with a toast and the dialog stays open.
		assertEquals("A SSH configuration require a User name for the session", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		editor.EditText_user.setText("joe");
		editor.findViewById(R.id.btnOk).performClick();
		assertTrue(editor.isFinishing());
		// These fields are overwritten before load_registry, so the asserts pass only if OK stored
		// use_ssh, port 22 and the user.
		myconfig.hostary[1].use_ssh = false;
		myconfig.hostary[1].port = "";
		myconfig.load_registry(editor, false);
		assertTrue(myconfig.hostary[1].use_ssh);
		assertEquals("22", myconfig.hostary[1].port);
		assertEquals("joe", myconfig.hostary[1].user);
	}
}

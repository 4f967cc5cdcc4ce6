/*
 * Drives the host list behind Connect and Configure through MainScreen, with Robolectric running
 * the activity on the JVM. Each test first writes a known host table with hosts(), which saves it
 * for MainActivity to load. It then clicks menu rows, host rows and editor buttons and checks both
 * the screen and myconfig. myconfig's host table is static and shared, so several checks reload
 * the registry to prove a change was saved and not only held in memory. editor() idles the main
 * looper before it looks for the dialog, so it sees a fragment shown by the click just made.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Connect (item 1) and Configure (item 2) on hosts entered here.
 */
@RunWith(RobolectricTestRunner.class)
public class HostListTest {

	/**
	 * Replaces the stored host table: slots 0 to ips.length-1 get the given addresses and the
	 * names "host 0", "host 1" and so on, the other slots stay as delete_all leaves them, and the
	 * result is saved. ips may hold at most as many entries as hostary has slots.
	 */
	private static void hosts(String... ips) {
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		myconfig.delete_all();
		for (int i = 0; i < ips.length; i++) {
			myconfig.hostary[i].ip = ips[i];
			myconfig.hostary[i].name = "host " + i;
		}
		myconfig.save_registry(RuntimeEnvironment.getApplication());
	}

	private static ListView list() {
		// Reads the list from whatever fragment myconfig.fragment holds, so a Connect or Configure
		// click has to come first.
		return myconfig.fragment.getView().findViewById(R.id.ListView1);
	}

	private static String title(ListView list, int row) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.txtPresidentName)).getText() + "/"
				+ ((TextView) v.findViewById(R.id.txtDescription)).getText();
	}

	private static iplistDialogFragment editor(MainScreen screen) {
		// Runs pending main-looper work so that a dialog fragment shown by the last click is
		// attached; returns null when no "input dialog" fragment is present.
		ShadowLooper.idleMainLooper();
		return (iplistDialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("input dialog");
	}

	private static String helpPage() {
		// Takes the WebView from the newest dialog and returns the URL last loaded into it.
		WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void connectListsTheHostsAndOpensTheSession() {
		hosts("127.0.0.1", "127.0.0.2");
		// The second host gets SSH and a user so that its click goes through the login dialog.
		myconfig.hostary[1].use_ssh = true;
		myconfig.hostary[1].user = "kim";
		myconfig.save_registry(RuntimeEnvironment.getApplication());
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONNECT);
		assertEquals("127.0.0.2/host 1", title(list(), 1));

		// A plain host row starts the session activity at once and records the slot it opened in
		// param_my_session.
		shadowOf(list()).performItemClick(0);
		assertEquals(MySessionActivity.class.getName(), screen.started().getComponent().getClassName());
		assertEquals(0, myconfig.param_my_session);

		// an SSH host without auto login asks for user and password first
		shadowOf(list()).performItemClick(1);
		assertNull(screen.started());
		assertEquals("SSH User/Password", shadowOf(MainScreen.dialog()).getTitle().toString());
		// Neutral is the button that goes on; the user set for the host ends up in myhusk_user.
		MainScreen.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(MySessionActivity.class.getName(), screen.started().getComponent().getClassName());
		assertEquals("kim", myconfig.myhusk_user);
	}

	@Test
	public void oneHostConnectsAtOnce() {
		hosts("127.0.0.1");
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONNECT);
		// With a single host, Connect skips the list and starts the session directly, leaving the
		// list adapter empty.
		Intent session = screen.started();
		assertEquals(MySessionActivity.class.getName(), session.getComponent().getClassName());
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void anEntryWithNoAddressSaysSo() {
		hosts();  // a new install: slot 0 reads "New..."
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONNECT);
		assertEquals("New.../", title(list(), 0));
		shadowOf(list()).performItemClick(0);
		assertNull(screen.started());
		assertTrue(MainScreen.message().startsWith("An IP address has not been defined"));
	}

	@Test
	public void configureAddsEditsSortsAndDeletes() {
		hosts();
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONFIGURE);

		// the "New..." row opens slot 0 with an empty address
		shadowOf(list()).performItemClick(0);
		iplistDialogFragment d = editor(screen);
		assertEquals("", d.EditText_ip.getText().toString());
		// Masking with TYPE_MASK_CLASS keeps only the input class, so variation flags do not
		// affect the check; both fields must take general text, not only numbers.
		assertEquals(InputType.TYPE_CLASS_TEXT, d.EditText_ip.getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_TEXT, d.EditText_s_password.getInputType() & InputType.TYPE_MASK_CLASS);
		d.EditText_ip.setText("10.0.0.10");
		// Done stores slot 0; each Add in the loop then opens the next free slot, so the addresses
		// land in the order entered.
		d.btn.performClick();
		for (String ip : new String[]{"10.0.0.9", "alpha", "10.0.0.200", "3com"}) {
			shadowOf(screen.activity).clickMenuItem(R.id.add_item);
			d = editor(screen);
			d.EditText_ip.setText(ip);
			d.btn.performClick();
		}
		// load_iplist_advanced gives the addresses in slot order.
		assertArrayEquals(new String[]{"10.0.0.10", "10.0.0.9", "alpha", "10.0.0.200", "3com"}, myconfig.load_iplist_advanced());

		// sort: dotted addresses by number, names (one starting with a digit) after them
		shadowOf(screen.activity).clickMenuItem(R.id.sort_item);
		// Worked order: 9 < 10 < 200 compares the last part as a number rather than as text, and
		// "3com" comes before "alpha" as text.
		assertArrayEquals(new String[]{"10.0.0.9", "10.0.0.10", "10.0.0.200", "3com", "alpha"}, myconfig.load_iplist_advanced());
		assertEquals(5, list().getAdapter().getCount());

		// edit: the SSH box swaps the port and shuts the search fields; a cancel saves too
		shadowOf(list()).performItemClick(1);
		// After the sort, row 1 is 10.0.0.10.
		d = editor(screen);
		d.CheckBox_is_ssh.setChecked(true);
		assertEquals("22", d.EditText_port.getText().toString());
		assertFalse(d.EditText_s_user.isEnabled());
		d.spinner_codepage.setSelection(1);
		d.getDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(myconfig.hostary[1].use_ssh);
		assertEquals("22", myconfig.hostary[1].port);
		// param_1250 takes the spinner position chosen, here 1.
		assertEquals(1, myconfig.hostary[1].param_1250);

		// delete shifts the rest up
		shadowOf(list()).performItemClick(0);
		editor(screen).bdelete.performClick();
		assertArrayEquals(new String[]{"10.0.0.10", "10.0.0.200", "3com", "alpha"}, myconfig.load_iplist_advanced());

		// the help pages
		shadowOf(screen.activity).clickMenuItem(R.id.help_item);
		assertEquals("file:///android_asset/helpconfig.htm", helpPage());
		shadowOf(list()).performItemClick(0);
		editor(screen).bhelp.performClick();
		assertEquals("file:///android_asset/helpconfig2.htm", helpPage());
		// Dismisses the editor so that the next row click opens a new one.
		editor(screen).dismiss();

		// an editor restored after the process was restarted has no list to report to: Done closes it
		shadowOf(list()).performItemClick(0);
		// mother is the editor's static link to its list; clearing it makes the editor look like
		// one restored without a list.
		iplistDialogFragment.mother = null;
		editor(screen).btn.performClick();
		assertNull(editor(screen));

		// delete all asks first
		shadowOf(screen.activity).clickMenuItem(R.id.deleteall_item);
		MainScreen.press(DialogInterface.BUTTON_NEUTRAL);
		assertArrayEquals(new String[]{"New..."}, myconfig.load_iplist_advanced());
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		// Reloading proves that the clearing was saved and not only shown.
		assertEquals("", myconfig.hostary[1].ip);
	}

	@Test
	public void aDragMovesTheHost() {
		hosts("a", "b", "c");
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONFIGURE);
		ListView list = list();
		// Measuring and laying out the list at 600 by 800 pixels creates the child row views that
		// the touch coordinates are taken from.
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 800);
		View first = list.getChildAt(0);
		// The touch starts at half the icon's right edge, in the vertical middle of row 0, and is
		// released at the middle of row 2.
		float x = first.findViewById(R.id.icon).getRight() / 2f;
		float from = first.getTop() + first.getHeight() / 2f;
		float to = list.getChildAt(2).getTop() + list.getChildAt(2).getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		// Moves in 10-pixel steps so the list sees a continuous drag; every event carries the same
		// time t.
		for (float y = from; y <= to; y += 10)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, to, 0));
		// Dropping a on c's row puts a last and shifts b and c up.
		assertArrayEquals(new String[]{"b", "c", "a"}, myconfig.load_iplist_advanced());
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		// Reloading shows that the new order was saved.
		assertEquals("a", myconfig.hostary[2].ip);
	}

	@Test
	public void addWithAllSlotsTakenSaysNoSpace() {
		String[] ips = new String[myconfig.MAX_HOSTS];
		for (int i = 0; i < ips.length; i++) ips[i] = "10.0.1." + i;
		hosts(ips);
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONFIGURE);
		shadowOf(screen.activity).clickMenuItem(R.id.add_item);
		assertEquals("No space for more devices", MainScreen.message());
		// No editor is opened when Add is refused.
		assertNull(editor(screen));
	}
}

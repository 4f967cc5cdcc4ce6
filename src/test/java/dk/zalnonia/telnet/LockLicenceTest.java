/*
 * Tests the configuration lock and the licence check through the menu's Lock/Unlock row and
 * myconfig's static state. answer() types a password into the newest alert's EditText and presses
 * the positive button; ImportExportTest reuses it. Locking and unlocking are judged by what
 * Configure and Settings do afterwards and by reloading the saved registry.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Lock/Unlock (item 10) and the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class LockLicenceTest {

	static void answer(String password) {
		((EditText) shadowOf(MainScreen.dialog()).getView()).setText(password);
		MainScreen.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aPasswordLocksConfigureAndOnlyTheRightOneUnlocks() {
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.LOCK);
		answer("secret");
		assertTrue(myconfig.is_locked);

		// Nulling the fragment shows whether Configure creates one; a locked Configure must leave
		// it null.
		myconfig.fragment = null;
		screen.click(MainScreen.CONFIGURE);
		assertEquals("The configuration is locked.", MainScreen.message());
		assertNull(myconfig.fragment);
		MainScreen.press(DialogInterface.BUTTON_NEGATIVE);  // Unlock
		answer("wrong");
		assertTrue(MainScreen.message().startsWith("Wrong password"));
		assertTrue(myconfig.is_locked);

		screen.click(MainScreen.SETTINGS);
		// Settings is blocked by the same lock as Configure.
		assertEquals("The configuration is locked.", MainScreen.message());
		MainScreen.press(DialogInterface.BUTTON_NEGATIVE);
		answer("secret");
		assertFalse(myconfig.is_locked);
		screen.click(MainScreen.CONFIGURE);
		assertTrue(myconfig.fragment instanceof iplistfragment && myconfig.configure_flag);

		// the state is stored
		myconfig.is_locked = true;
		// The flag was set in memory just before, so reading false after the reload shows the
		// unlocked state came from storage.
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		assertFalse(myconfig.is_locked);
	}

	@Test
	public void aLockSetByHandWinsOverTheManagedOne() {
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.LOCK);
		answer("mine");
		assertTrue(myconfig.manuel_lock_password);
		Bundle managed = new Bundle();
		// A managed configuration with an empty lock password must not clear a password set by
		// hand.
		managed.putString("lockpassword", "");
		shadowOf((RestrictionsManager) screen.activity.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(managed);
		// resolveRestrictions rereads the managed bundle just set.
		screen.activity.resolveRestrictions();
		assertTrue(myconfig.is_locked);
		assertEquals("mine", myconfig.locked_string);
	}

	@Test
	public void anEmptyOrWrongKeyIsRefusedAndTheAppRunsLite() {
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		myconfig.hostary[0].ip = "127.0.0.1";
		myconfig.param_licensename = "Example Company";
		myconfig.param_licensekey = "";
		// Even with an address and a licence name set, an empty key is refused.
		assertFalse(myconfig.check_license());
		// a well-formed key (type 05, a 64-byte signature in hex) that the public key does not verify
		String signature = "-0123456789ABCDEF".repeat(8);
		// One well-formed but unverified key, then four malformed strings; each one must fail.
		for (String key : new String[]{"05" + signature, "00-0000-0000-0000-0000", "05-FFF", "x", "0000000000000000000"}) {
			myconfig.param_licensekey = key;
			assertFalse(key, myconfig.check_license());
		}
		myconfig.save_registry(RuntimeEnvironment.getApplication());

		// is_lite2 is cleared so that the check during Connect has to set it again.
		myconfig.is_lite2 = false;
		MainScreen screen = new MainScreen();
		screen.click(MainScreen.CONNECT);
		assertTrue(myconfig.is_lite2);

		// About: this build is from none of the stores, so an unlicensed install shows the evaluation text
		assertTrue(myconfig.is_mocha_store());
		MyAboutActivity about = Robolectric.setupActivity(MyAboutActivity.class);
		assertEquals(myconfig.get_eval_days(), ((TextView) about.findViewById(R.id.licinfo2)).getText().toString());
		assertTrue(myconfig.get_eval_days().startsWith("Evaluation version: 30 days left"));
	}
}

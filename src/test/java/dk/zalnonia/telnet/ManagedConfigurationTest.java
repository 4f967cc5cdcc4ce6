/*
 * Checks that the device's managed configuration reaches myconfig's static fields. restrict puts a
 * Bundle into Robolectric's RestrictionsManager, and MainActivity reads it when it is set up, when
 * it resumes, and when broadcast delivers ACTION_APPLICATION_RESTRICTIONS_CHANGED. A second test
 * matches the manifest's declared restriction schema against what resolveRestrictions reads, using
 * Bundle's type-mismatch warnings as proof that a key was read. A third shows that with the
 * param_mdm preference off, restrictions leave the configuration as it was. Every result is read
 * from myconfig's static fields right after the activity acts.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationTest {

	// the device's managed configuration for the app: a host address and the given key/value pairs
	static void restrict(String ip, Object... pairs) {
		Bundle b = new Bundle();
		b.putString("ip", ip);
		// The pairs alternate key and value, so an odd count fails at pairs[i + 1]; values other
		// than Boolean and Integer are cast to String and must be strings.
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof Boolean) b.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
			else if (pairs[i + 1] instanceof Integer) b.putInt((String) pairs[i], (Integer) pairs[i + 1]);
			else b.putString((String) pairs[i], (String) pairs[i + 1]);
		}
		Context context = RuntimeEnvironment.getApplication();
		// The shadow is handed a whole new Bundle, so each call carries only its own keys and the
		// host address.
		shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(b);
	}

	static void broadcast() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
		// The receiver runs on the main looper, so it is idled before the test looks at myconfig.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void restrictionsChangeTheConfigurationOnStartResumeAndBroadcast() {
		restrict("mdm.example", "port", 2323, "ssh", true, "termtype", "vt100", "bell", false, "colorbg", "102030",
				"keyf1", "\\033OP", "lockpassword", "secret");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		myconfig.load_registry(controller.get(), false); // what was saved
		myconfig.host_list host = myconfig.hostary[0];
		// One string compares four host fields at once; the integer 2323 shows up here as the
		// host's port.
		assertEquals("mdm.example 2323 true vt100", host.ip + " " + host.port + " " + host.use_ssh + " " + host.termtype);
		assertFalse(myconfig.param_bell);
		// The six hex digits "102030" become the colour 0xff102030: the same RGB with full alpha.
		assertEquals(0xff102030, myconfig.param_color_bg);
		// Key definitions keep their backslash escape as typed, not the ESC byte it stands for.
		assertEquals("\\033OP", myconfig.key_array[tnvt.KEY_F1]);
		// A non-empty lock password locks the configuration and is kept as the lock string.
		assertTrue(myconfig.is_locked);
		assertEquals("secret", myconfig.locked_string);

		restrict("resumed.example");
		// A pause and resume is enough for the activity to read the new restrictions.
		controller.pause().resume();
		assertEquals("resumed.example", myconfig.hostary[0].ip);

		// An empty lock password is meant to undo the lock, checked on is_locked below.
		restrict("changed.example", "lockpassword", "");
		broadcast();
		assertEquals("changed.example", myconfig.hostary[0].ip);
		assertFalse(myconfig.is_locked);
		assertEquals("TN5250 configuration has been changed from a MDM system (Your system administrator!)",
				ShadowToast.getTextOfLatestToast());
	}

	// the entry's value, of its declared type or (declared false) of another: a string that is also a colour, a port, on
	private static void put(Bundle b, RestrictionEntry entry, boolean declared) {
		// Undeclared: a string entry gets an integer and any other type gets a string, so, for
		// example, a boolean entry receives "c0ffee".
		int type = declared ? entry.getType() : entry.getType() == RestrictionEntry.TYPE_STRING
				? RestrictionEntry.TYPE_INTEGER : RestrictionEntry.TYPE_STRING;
		if (type == RestrictionEntry.TYPE_STRING) b.putString(entry.getKey(), "c0ffee");
		else if (type == RestrictionEntry.TYPE_INTEGER) b.putInt(entry.getKey(), 2323);
		else if (type == RestrictionEntry.TYPE_BOOLEAN) b.putBoolean(entry.getKey(), true);
		else throw new AssertionError(entry.getKey() + " has type " + entry.getType());
	}

	@Test
	public void theDeclaredSchemaIsWhatResolveRestrictionsReads() {
		MainActivity activity = new MainScreen().activity;
		RestrictionsManager rm = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
		List<RestrictionEntry> schema = rm.getManifestRestrictions(activity.getPackageName());
		Bundle all = new Bundle();
		for (RestrictionEntry entry : schema) put(all, entry, true);
		shadowOf(rm).setApplicationRestrictions(all);
		ShadowLog.clear();
		activity.resolveRestrictions();
		// a Bundle read with another getter than its value's type warns in the log
		assertEquals(Collections.emptyList(), ShadowLog.getLogsForTag("Bundle"));
		myconfig.host_list host = myconfig.hostary[0];
		// The values put by put show where three keys end up: the string in termtype, the integer
		// in port, the boolean in use_ssh.
		assertEquals("c0ffee 2323 true", host.termtype + " " + host.port + " " + host.use_ssh);

		// each key on its own with a value of another type: reading it warns, so the key is read
		for (RestrictionEntry entry : schema) {
			Bundle one = new Bundle();
			// A lone key of the wrong type makes Bundle log a warning when resolveRestrictions
			// reads it with its typed getter, so an empty log would mean the key is never read.
			put(one, entry, false);
			shadowOf(rm).setApplicationRestrictions(one);
			ShadowLog.clear();
			try {
				activity.resolveRestrictions();
			} catch (RuntimeException e) {
				// a colour or the lock password read as null
			}
			assertFalse(entry.getKey(), ShadowLog.getLogsForTag("Bundle").isEmpty());
		}
	}

	@Test
	public void restrictionsChangeNothingWhileMdmIsOff() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("param_mdm", false).commit();
		restrict("off.example", "bell", false);
		Robolectric.buildActivity(MainActivity.class).setup(); // start and resume
		broadcast();
		// "New..." is the host address of a new configuration, so the restricted "off.example" was
		// ignored; the bell keeps its default of on.
		assertEquals("New...", myconfig.hostary[0].ip);
		assertTrue(myconfig.param_bell);
	}
}

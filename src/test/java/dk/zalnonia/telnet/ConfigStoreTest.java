/*
 * Robolectric tests of myconfig's persistence. Values set in its static fields and written by
 * save_registry must come back from load_registry after the fields are cleared by hand, and fields
 * never set must get their defaults. A value put into the default SharedPreferences under a
 * settings-screen key must land in the matching field with its type converted.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * myconfig's store: what save_registry writes comes back from load_registry after the static fields are reset,
 * and a new install reads the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

	@Test
	public void savedValuesComeBackAfterTheFieldsAreReset() {
		Context context = RuntimeEnvironment.getApplication();
		// A fresh store gives the defaults: slot 0 holds the "New..." entry and F1 its escape
		// sequence.
		myconfig.load_registry(context, false);
		assertEquals("New...", myconfig.hostary[0].ip);
		assertEquals("\\033[11~", myconfig.key_array[tnvt.KEY_F1]);

		myconfig.hostary[3].ip = "10.0.0.7";
		myconfig.hostary[3].port = "2323";
		myconfig.hostary[3].use_ssh = true;
		myconfig.hostary[3].param_1250 = 1;
		myconfig.key_array[tnvt.KEY_UP] = "\\033OA";
		myconfig.change_knap_a(0, false);
		myconfig.menu_a[0] = "Copy";
		myconfig.param_bell = false;
		myconfig.param_fixed_font_size = 14;
		myconfig.param_color_bg = 0xff123456;
		myconfig.param_banner_speed = "High";
		myconfig.save_registry(context);

		// Each field set above is overwritten with a different value, so every assert after the
		// reload passes only if load_registry read it back; param_bell goes to true, the opposite
		// of what was saved.
		myconfig.delete_all();
		myconfig.key_array = new String[66];
		myconfig.reset_knaps_a();
		myconfig.menu_a = new String[0];
		myconfig.param_bell = true;
		myconfig.param_fixed_font_size = 0;
		myconfig.param_color_bg = 0;
		myconfig.param_banner_speed = "";

		new myconfig().load_registry(context, false);
		assertEquals("10.0.0.7", myconfig.hostary[3].ip);
		assertEquals("2323", myconfig.hostary[3].port);
		assertTrue(myconfig.hostary[3].use_ssh);
		assertEquals(1, myconfig.hostary[3].param_1250);
		assertEquals("\\033OA", myconfig.key_array[tnvt.KEY_UP]);
		// KEY_F1 was never changed and key_array was replaced by an empty array, so this checks
		// that its default comes back.
		assertEquals("\\033[11~", myconfig.key_array[tnvt.KEY_F1]);
		assertEquals("ESC", myconfig.knap_a[0]);
		assertEquals("Copy", myconfig.menu_a[0]);
		assertFalse(myconfig.param_bell);
		assertEquals(14, myconfig.param_fixed_font_size);
		assertEquals(0xff123456, myconfig.param_color_bg);
		assertEquals("High", myconfig.param_banner_speed);
		// the slots up to the last one with an address make the list
		assertArrayEquals(new String[]{"New...", "", "", "10.0.0.7"}, myconfig.load_iplist_advanced());
	}

	@Test
	public void aSettingsScreenValueIsReadUnderItsKey() {
		// EditTextPreference and ListPreference keep text, CheckBoxPreference a boolean
		Context context = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so load_registry sees these values; the font size is stored
		// as the text "12" and must be read as the int 12.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("key_f1", "\\033OP").putString("param_fixed_font_size", "12")
				.putBoolean("param_key2", true).commit();
		myconfig.load_registry(context, false);
		assertEquals("\\033OP", myconfig.key_array[tnvt.KEY_F1]);
		assertEquals(12, myconfig.param_fixed_font_size);
		assertTrue(myconfig.param_key2);
	}
}

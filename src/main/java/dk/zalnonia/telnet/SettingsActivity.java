/*
 * Settings screen for the terminal app. It loads the stored settings into a myconfig and fills the
 * screen from one of two preference resources. Taps and stored-value changes go through static
 * helpers that take the activity, config or screen as parameters. Taps on colour entries open a
 * ColorDialog, and the reset dialog sets fixed values; both write into the shared myconfig and
 * save it. While the activity is resumed it listens for stored-value changes, refreshes the
 * summary of the changed key entry and reloads myconfig; on each resume all key summaries are
 * refreshed.
 */
package dk.zalnonia.telnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final boolean DEBUG = false;
	/**
	 * Shared with every dialog opened from on_click; the colour and reset callbacks change its
	 * fields and then save it.
	 */
	private myconfig config;

	/**
	 * Slot numbers for show_color_dialog; each one picks which colour field of myconfig a pick is
	 * written to, so the values only need to differ from each other.
	 */
	private static final int COLOR_BG     = 0;
	private static final int COLOR_CURSOR = 1;
	private static final int COLOR_FG     = 2;
	private static final int COLOR_BOLD   = 3;
	private static final int COLOR_BUTTON = 4;
	private static final int COLOR_BORDER = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This config is loaded when the activity is created and again on every change of a stored
		// setting. The colour dialogs start from its values, and both the reset and the colour pick
		// write it back.
		config = new myconfig();
		config.load_registry(getBaseContext(),false);
		// Saved before the entries are added, so that each entry shows what myconfig holds, also
		// a default that was never saved.
		config.save_registry(getBaseContext());

		// The store flag picks which set of entries is shown; the other resource is not loaded.
		if (myconfig.is_amazon_store) {
			addPreferencesFromResource(R.xml.settingsamazon);
		} else {
			addPreferencesFromResource(R.xml.settings);
		}
	}

	/**
	 * Shows the colour dialog for one slot. The picked colour is stored in that slot.
	 */
	private static void show_color_dialog(final Activity activity, final myconfig config, final int color_id, int color, String title) {
		new ColorDialog(activity, new ColorDialog.OnColorChangedListener() {
			public void colorChanged(int color) {
				// A slot outside 0 to 5 changes no field, but the unchanged config is still saved
				// below.
				switch (color_id) {
					// ORing with 0xFF000000 forces the alpha byte to opaque, so a pick of
					// 0x00336699 is stored as 0xFF336699, and an already opaque colour stays the
					// same.
					case COLOR_BG:     config.param_color_bg     = 0xFF000000 | color;           break;
					case COLOR_CURSOR: config.param_color_cursor = 0xFF000000 | color;           break;
					case COLOR_FG:     config.param_color_fg     = 0xFF000000 | color;           break;
					case COLOR_BOLD:   config.param_color_bold   = 0xFF000000 | color;           break;
					case COLOR_BUTTON: config.param_color_button = 0xFF000000 | color;           break;
					case COLOR_BORDER: config.param_color_border = 0xFF000000 | color;           break;
				}
				// Saved on each pick, so the new colour is stored even if no other setting changes
				// before the screen is left.
				config.save_registry(activity.getBaseContext());
			}
		}, color, title).show();
	}

	/**
	 * Reads the whole eulag asset as text and adds a newline after each line, so the last line
	 * also ends in one. If the asset can't be opened or read, an empty text is returned and the
	 * dialog shows no message.
	 */
	private static CharSequence readEula_google(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eulag")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			try {
				// Closing the reader also closes the asset stream under it. A failure while
				// closing is ignored, because the text is already built or the empty text already
				// chosen.
				if (in != null) in.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Same as readEula_google but reads the eula asset; on_click picks between the two by
	 * is_mocha_store().
	 */
	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eula")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * on item click.
	 * @param preferenceScreen
	 * @param preference
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,Preference preference) {
		// on_click only opens dialogs or screens and returns nothing, so it cannot stop the
		// default handling below.
		on_click(this, config, preference);
		// Every click still reaches super.onPreferenceTreeClick at the end.
		return super.onPreferenceTreeClick(preferenceScreen,preference);
	}

	/**
	 * What a click on a settings entry does, told by the entry's key. This activity and
	 * Settingsfragment, which shows the same screen, both call it.
	 */
	static void on_click(final Activity activity, final myconfig config, Preference preference) {
		String key = preference.getKey();

		// These checks are not exclusive.
		if( "Version".equals(key) ) {
			Intent myIntent = new Intent(activity,MyAboutActivity.class);
			// The about and license screens are started with the same request code.
			activity.startActivityForResult(myIntent, 2727);	
		}

		if( "License key".equals(key) ) {
			// When is_mocha_store() is false, only an information dialog is shown, and the license
			// screen is never opened.
			if( !myconfig.is_mocha_store() ) {
				AlertDialog.Builder alert = new AlertDialog.Builder(activity)
				.setTitle("Information")
				.setMessage("License keys cannot be used in this version")
				.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
					}
				});
				alert.show();
			} else {
				Intent myIntent = new Intent(activity,MyLicenseActivity.class);
				activity.startActivityForResult(myIntent, 2727);	
			}
		}

		if( "License agreement".equals(key) ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("License");
			// Cancelable, so back also closes it; the Ok handler does nothing beyond the dialog
			// closing itself.
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});			

			if( !myconfig.is_mocha_store() ) {
				builder.setMessage(readEula_google(activity));	
			} else {
				builder.setMessage(readEula(activity));
			}

			builder.create().show();
		}

		if ("Reset Colors".equals(key)) {
			AlertDialog.Builder alert = new AlertDialog.Builder(activity)
			.setTitle("Warning")
			.setMessage("Do you want to reset all colors?")
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					// Fixed defaults are written into all six colour fields only when Yes is
					// chosen; No or cancel leaves config unchanged.
					config.param_color_bg     = 0xFFAEFFFF;
					config.param_color_fg     = 0xFF0000FF;
					config.param_color_bold   = 0xFFFF0000;
					config.param_color_cursor = 0xFFC0C0C0;
					config.param_color_border = 0xFF474747;
					config.param_color_button = 0xFF080808;
					
					config.save_registry(activity.getBaseContext());
				}
			})
			.setNegativeButton("No",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int whichButton) {
				}
			});
			alert.show();
		}

		// Each colour entry opens the dialog with that slot's current value as the start colour
		// and a short title, and the pick goes back into the same field.
		if ("Background Color".equals(key))
			show_color_dialog(activity,config,COLOR_BG,config.param_color_bg,"Background");

		if ("Button Color".equals(key))
			show_color_dialog(activity,config,COLOR_BUTTON,config.param_color_button,"Button text");

		if ("Border Color".equals(key))
			show_color_dialog(activity,config,COLOR_BORDER,config.param_color_border,"Border");

		if ("Cursor Color".equals(key))
			show_color_dialog(activity,config,COLOR_CURSOR,config.param_color_cursor,"Cursor");

		if ("Color Text".equals(key))
			show_color_dialog(activity,config,COLOR_FG,config.param_color_fg,"Text");

		if ("Color Bold".equals(key))
			show_color_dialog(activity,config,COLOR_BOLD,config.param_color_bold,"Bold");
	}

	/**
	 * handler when this activity comes in focus
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and removed in onPause, so changes arrive only while the screen is in
		// front.
		sp.registerOnSharedPreferenceChangeListener(this);

		// Changes made while paused are never delivered, so every key summary is refreshed on each
		// resume.
		update_summaries(getPreferenceScreen());
	}

	/**
	 * Refreshes every key summary. This list should match the one in updatePreference.
	 */
	static void update_summaries(PreferenceScreen screen) {
		// A key entry missing from this list gets its summary only after it changes while the
		// screen is resumed.
		updatePreference(screen, "key_pf1");
		updatePreference(screen, "key_pf2");
		updatePreference(screen, "key_pf3");
		updatePreference(screen, "key_pf4");
		updatePreference(screen, "key_f1");
		updatePreference(screen, "key_f2");
		updatePreference(screen, "key_f3");
		updatePreference(screen, "key_f4");
		updatePreference(screen, "key_f5");
		updatePreference(screen, "key_f6");
		updatePreference(screen, "key_f7");
		updatePreference(screen, "key_f8");
		updatePreference(screen, "key_f9");
		updatePreference(screen, "key_f10");
		updatePreference(screen, "key_f11");
		updatePreference(screen, "key_f12");
		updatePreference(screen, "key_f13");
		updatePreference(screen, "key_f14");
		updatePreference(screen, "key_f15");
		updatePreference(screen, "key_f16");
		updatePreference(screen, "key_f17");
		updatePreference(screen, "key_f18");
		updatePreference(screen, "key_f19");
		updatePreference(screen, "key_f20");

		updatePreference(screen, "key_DELETE");
		updatePreference(screen, "key_UP");
		updatePreference(screen, "key_DOWN");
		updatePreference(screen, "key_RIGHT");
		updatePreference(screen, "key_LEFT");
		updatePreference(screen, "key_HOME");
		updatePreference(screen, "key_END");
		updatePreference(screen, "key_PGUP");
		updatePreference(screen, "key_PGDN");
		updatePreference(screen, "key_INSERT");
		updatePreference(screen, "key_TAB");
		updatePreference(screen, "key_ESC");
		updatePreference(screen, "key_DEL");
	}

	/**
	 * handler when we leave the activity focus
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Pairs with the register in onResume, so a paused activity gets no change callbacks.
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * handler for changes in preferences
	 * @param sharedPreferences
	 * @param key
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Runs for every stored key, including keys not shown on this screen; on_change decides
		// what is done.
		on_change(getBaseContext(), getPreferenceScreen(), key);
	}

	/**
	 * Every changed key comes through here, from this activity and from Settingsfragment. Keys
	 * that are not listed in updatePreference get no summary.
	 */
	static void on_change(Context context, PreferenceScreen screen, String key) {
		updatePreference(screen, key);
		// The screen stores its entries itself. myconfig takes them up here, so they reach the
		// session, and what this screen saves next (a colour, a reset) does not write the old
		// values back.
		myconfig.load_registry(context, false);
	}

	/**
	 * update label
	 * @param key
	 */
	private static void updatePreference(PreferenceScreen screen, String key) {
		// Set when the key is one of the PF, function, cursor or editing key entries. The checks
		// only set this flag, so their order does not matter.
		boolean useit = false;

		if (key.equals("key_pf1")) {
			useit = true;
		}
		if (key.equals("key_pf2")) {
			useit = true;
		}
		if (key.equals("key_pf3")) {
			useit = true;
		}
		if (key.equals("key_pf4")) {
			useit = true;
		}
		if (key.equals("key_f1")) {
			useit = true;
		}
		if (key.equals("key_f2")) {
			useit = true;
		}
		if (key.equals("key_f3")) {
			useit = true;
		}
		if (key.equals("key_f4")) {
			useit = true;
		}
		if (key.equals("key_f5")) {
			useit = true;
		}
		if (key.equals("key_f6")) {
			useit = true;
		}
		if (key.equals("key_f7")) {
			useit = true;
		}
		if (key.equals("key_f8")) {
			useit = true;
		}
		if (key.equals("key_f9")) {
			useit = true;
		}
		if (key.equals("key_f10")) {
			useit = true;
		}
		if (key.equals("key_f11")) {
			useit = true;
		}
		if (key.equals("key_f12")) {
			useit = true;
		}
		if (key.equals("key_f13")) {
			useit = true;
		}
		if (key.equals("key_f14")) {
			useit = true;
		}
		if (key.equals("key_f15")) {
			useit = true;
		}
		if (key.equals("key_f16")) {
			useit = true;
		}
		if (key.equals("key_f17")) {
			useit = true;
		}
		if (key.equals("key_f18")) {
			useit = true;
		}
		if (key.equals("key_f19")) {
			useit = true;
		}
		if (key.equals("key_f20")) {
			useit = true;
		}

		if (key.equals("key_DELETE")) {
			useit = true;
		}

		if (key.equals("key_UP")) {
			useit = true;
		}
		if (key.equals("key_DOWN")) {
			useit = true;
		}
		if (key.equals("key_RIGHT")) {
			useit = true;
		}
		if (key.equals("key_LEFT")) {
			useit = true;
		}
		if (key.equals("key_HOME")) {
			useit = true;
		}
		if (key.equals("key_END")) {
			useit = true;
		}
		if (key.equals("key_PGUP")) {
			useit = true;
		}
		if (key.equals("key_PGDN")) {
			useit = true;
		}
		if (key.equals("key_INSERT")) {
			useit = true;
		}
		if (key.equals("key_TAB")) {
			useit = true;
		}

		if (key.equals("key_ESC")) {
			useit = true;
		}
		if (key.equals("key_DEL")) {
			useit = true;
		}

		if (useit) {
			// A listed key with no entry on this screen is skipped.
			Preference pref = screen.findPreference(key);
			if (pref == null)
				return;
			// Only text entries get a summary; an entry of another type with a listed key is left
			// as it is.
			if (pref instanceof EditTextPreference) {
				EditTextPreference editTextPref = (EditTextPreference) pref;
				// Text made only of blanks counts as empty. "  " shows the summary "empty", while
				// " x " is shown as " x ", because the summary takes the untrimmed text.
				if (editTextPref.getText().trim().length() > 0) {
					editTextPref.setSummary(editTextPref.getText());
				} else {
					editTextPref.setSummary("empty");
				}
			}
		}
	}
}

package dk.zalnonia.telnet;

import android.app.Activity;
import android.app.AlertDialog;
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
	private Preference colorborder;
	private Preference colorbg;
	private Preference colorbutton;
	private Preference colorcursor;
	private Preference colorfg;
	private Preference colorbold;
	private Preference colorreset;
	private Preference licensetext;
	private Preference licensekey;
	private Preference abouttext;
	private myconfig config;

	private int current_color_id = 0;
	private final int COLOR_BG     = 0;
	private final int COLOR_CURSOR = 1;
	private final int COLOR_FG     = 2;
	private final int COLOR_BOLD   = 3;
	private final int COLOR_BUTTON = 4;
	private final int COLOR_BORDER = 5;

	private ColorDialog.OnColorChangedListener mColorChangeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (myconfig.is_amazon_store) {
			addPreferencesFromResource(R.xml.settingsamazon);
		} else {
			addPreferencesFromResource(R.xml.settings);
		}

		// This config is loaded only once, when the activity is created. The colour dialogs start
		// from its values, and both the reset and the colour pick write it back.
		config = new myconfig();
		config.load_registry(getBaseContext(),false);

	    // Which settings layout was loaded decides which keys exist. A key that is not in that
	    // layout leaves its field null, and its click branch then never matches.
	    colorborder=(Preference)findPreference("Border Color");
	    colorbg=(Preference)findPreference("Background Color");
	    colorbutton=(Preference)findPreference("Button Color");
	    colorcursor=(Preference)findPreference("Cursor Color");
	    colorfg=(Preference)findPreference("Color Text");
	    colorbold=(Preference)findPreference("Color Bold");
	    colorreset=(Preference)findPreference("Reset Colors");
		licensetext=(Preference)findPreference("License agreement");
		abouttext=(Preference)findPreference("Version");
		licensekey=(Preference)findPreference("License key");
			
		mColorChangeListener = new ColorDialog.OnColorChangedListener() {
			public void colorChanged(int color) {
				// The slot is read when the dialog reports a colour, not when it opens. Each
				// branch below must set current_color_id before showing its dialog.
				switch (current_color_id) {
					// Each colour is OR-ed with 0xFF000000 so the stored value is always fully
					// opaque: a picked 0x123456 is saved as 0xFF123456.
					case COLOR_BG:     config.param_color_bg     = 0xFF000000 | color;           break;
					case COLOR_CURSOR: config.param_color_cursor = 0xFF000000 | color;           break;
					case COLOR_FG:     config.param_color_fg     = 0xFF000000 | color;           break;
					case COLOR_BOLD:   config.param_color_bold   = 0xFF000000 | color;           break;
					// Unlike the other slots, the button colour is OR-ed with 0xFFcccccc. This
					// makes it opaque and sets the 0xCC bits in every RGB byte. For example, a
					// picked 0x000000 is saved as 0xFFCCCCCC, and 0x123456 as 0xFFDEFCDE.
					case COLOR_BUTTON: config.param_color_button = 0xFFcccccc | color;           break;
					case COLOR_BORDER: config.param_color_border = 0xFF000000 | color;           break;
				}
				// The whole config is written back on every pick, so all other loaded values are
				// saved again along with the changed slot.
				config.save_registry(getBaseContext());
			}
		};
	}

	/**
	 * Reads the "eulag" asset line by line and rejoins the lines with '\n', so the text always
	 * ends with a newline. If the file cannot be read, it returns "". Any error while closing is
	 * ignored.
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
				if (in != null) in.close();
			} catch (IOException e) {}
		}
	}

	/**
	 * Same as readEula_google, but reads the "eula" asset.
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

		// These checks are not exclusive. Every click still reaches super.onPreferenceTreeClick at
		// the end.
		if( preference == abouttext ) {
			Intent myIntent = new Intent(SettingsActivity.this,MyAboutActivity.class);
			startActivityForResult(myIntent,(int)(2727));	
		}

		if( preference == licensekey ) {
			if( !myconfig.is_mocha_store() ) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle("Information")
				.setMessage("License keys cannot be used in this version")
				.setNeutralButton("Ok",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
					}
				});
				alert.show();
			} else {
				Intent myIntent = new Intent(SettingsActivity.this,MyLicenseActivity.class);
				startActivityForResult(myIntent,(int)(2727));	
			}
		}

		if( preference == licensetext ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("License");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});			

			// Builds other than the mocha store show the "eulag" text. The mocha store shows
			// "eula".
			if( !myconfig.is_mocha_store() ) {
				builder.setMessage(readEula_google(this));	
			} else {
				builder.setMessage(readEula(this));
			}

			AlertDialog alert1 = builder.create();
			alert1.show();
		}

		if (preference == colorreset) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
			.setTitle("Warning")
			.setMessage("Do you want to reset all colors?")
			.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					// These are fixed defaults for all six slots. They are saved only when the
					// user confirms with Yes. No does nothing.
					config.param_color_bg     = 0xFFAEFFFF;
					config.param_color_fg     = 0xFF0000FF;
					config.param_color_bold   = 0xFFFF0000;
					config.param_color_cursor = 0xFFC0C0C0;
					config.param_color_border = 0xFF474747;
					config.param_color_button = 0xFF080808;
					
					config.save_registry(getBaseContext());
				}
			})
			.setNegativeButton("No",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int whichButton) {
				}
			});
			alert.show();
		}

		if (preference == colorbg) {
			current_color_id = COLOR_BG;
			new ColorDialog(this,mColorChangeListener,config.param_color_bg,"Background").show();
		}

		if (preference == colorbutton) {
			current_color_id = COLOR_BUTTON;
			new ColorDialog(this,mColorChangeListener,config.param_color_button,"Button text").show();
		}

		if (preference == colorborder) {
			current_color_id = COLOR_BORDER;
			new ColorDialog(this,mColorChangeListener,config.param_color_border,"Border").show();
		}

		if (preference == colorcursor) {
			current_color_id = COLOR_CURSOR;
			new ColorDialog(this,mColorChangeListener,config.param_color_cursor,"Cursor").show();
		}

		if (preference == colorfg) {
			current_color_id = COLOR_FG;
			new ColorDialog(this,mColorChangeListener,config.param_color_fg,"Text").show();
		}

		if (preference == colorbold) {
			current_color_id = COLOR_BOLD;
			new ColorDialog(this,mColorChangeListener,config.param_color_bold,"Bold").show();
		}

		return super.onPreferenceTreeClick(preferenceScreen,preference);
	}

	/**
	 * handler when this activity comes in focus
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener is registered here and removed in onPause, so summaries only update while
		// the screen is visible.
		sp.registerOnSharedPreferenceChangeListener(this);

		// Changes made while paused are never delivered, so every key summary is refreshed on each
		// resume. This list should match the one in updatePreference.
		updatePreference("key_pf1");
		updatePreference("key_pf2");
		updatePreference("key_pf3");
		updatePreference("key_pf4");
		updatePreference("key_f1");
		updatePreference("key_f2");
		updatePreference("key_f3");
		updatePreference("key_f4");
		updatePreference("key_f5");
		updatePreference("key_f6");
		updatePreference("key_f7");
		updatePreference("key_f8");
		updatePreference("key_f9");
		updatePreference("key_f10");
		updatePreference("key_f11");
		updatePreference("key_f12");
		updatePreference("key_f13");
		updatePreference("key_f14");
		updatePreference("key_f15");
		updatePreference("key_f16");
		updatePreference("key_f17");
		updatePreference("key_f18");
		updatePreference("key_f19");
		updatePreference("key_f20");

		updatePreference("key_DELETE");
		updatePreference("key_UP");
		updatePreference("key_DOWN");
		updatePreference("key_RIGHT");
		updatePreference("key_LEFT");
		updatePreference("key_HOME");
		updatePreference("key_END");
		updatePreference("key_PGUP");
		updatePreference("key_PGDN");
		updatePreference("key_INSERT");
		updatePreference("key_TAB");
		updatePreference("key_ESC");
		updatePreference("key_DEL");
	}

	/**
	 * handler when we leave the activity focus
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * handler for changes in preferences
	 * @param sharedPreferences
	 * @param key
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every changed key comes through here. Keys that are not listed in updatePreference are
		// ignored.
		updatePreference(key);
	}

	/**
	 * update label
	 * @param key
	 */
	private void updatePreference(String key) {
		// Only the listed key names get their summary updated. Any other key, including colour and
		// licence entries, falls through with no change.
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
			Preference pref = findPreference(key);
			if (pref == null)
				return;
			// Preferences that are not text fields are skipped.
			if (pref instanceof EditTextPreference) {
				EditTextPreference editTextPref = (EditTextPreference) pref;
				// Text that is blank after trimming shows "empty". Otherwise the summary shows the
				// untrimmed text.
				if (editTextPref.getText().trim().length() > 0) {
					editTextPref.setSummary("" + editTextPref.getText());
				} else {
					editTextPref.setSummary("empty");
				}
			}
		}
	}
}

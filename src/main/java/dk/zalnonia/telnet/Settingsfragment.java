package dk.zalnonia.telnet;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * The settings screen of MainActivity's item 3. It shows the same entries as SettingsActivity and
 * acts on them through SettingsActivity's code. Here the licence key opens licenseDialogFragment,
 * and the two key banner entries open keybannerfragment and keybannerfragment2 in the detail pane.
 */
public class Settingsfragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	private myconfig config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// as SettingsActivity does: loaded, then saved so that each entry shows what myconfig holds
		config = new myconfig();
		config.load_registry(getActivity().getBaseContext(), false);
		config.save_registry(getActivity().getBaseContext());

		if (myconfig.is_amazon_store) {
			addPreferencesFromResource(R.xml.settingsamazon);
		} else {
			addPreferencesFromResource(R.xml.settings);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();

		if ("License key".equals(key)) {
			licenseDialogFragment dialog = new licenseDialogFragment();
			dialog.setDialogTitle("License key");
			dialog.show(getFragmentManager(), "license");
		} else if ("Key banner".equals(key)) {
			show_keybanner(new keybannerfragment());
		} else if ("Key banner 2".equals(key)) {
			show_keybanner(new keybannerfragment2());
		} else {
			SettingsActivity.on_click(getActivity(), config, preference);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * The key banner lists have a menu (reset, help), so the action bar is shown for them. Their
	 * BACK puts this screen back and hides it again.
	 */
	private void show_keybanner(Fragment fragment) {
		getActivity().getActionBar().show();
		myconfig.nativeFragment = fragment;
		getFragmentManager().beginTransaction()
		.replace(R.id.connect_detail_container, fragment)
		.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
		SettingsActivity.update_summaries(getPreferenceScreen());
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		SettingsActivity.on_change(getActivity().getBaseContext(), getPreferenceScreen(), key);
	}
}

package dk.zalnonia.telnet;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class Settingsfragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

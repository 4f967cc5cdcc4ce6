/*
 * Starts MainActivity as the launcher would, with an empty managed configuration, and offers the
 * menu clicks and dialog answers the tests share. click() and press() idle the main looper
 * afterwards, so any dialog or fragment an action posts exists by the time the caller looks.
 */
package dk.zalnonia.telnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: MainActivity started as the launcher does, its menu list clicked, the latest dialog answered.
 */
class MainScreen {
	/**
	 * Row positions in the main menu: Connect 0, Configure 1, Settings 2, Network status 3 and
	 * Lock/Unlock 6, with Help and About at 4 and 5.
	 */
	static final int CONNECT = 0, CONFIGURE = 1, SETTINGS = 2, NETWORK_STATUS = 3, LOCK = 6;

	final MainActivity activity;

	MainScreen() {
		// Done before the build so that the empty bundle is in place for the whole start.
		no_managed_configuration();
		activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** The host's part: a device with no managed configuration gives an empty bundle. */
	static void no_managed_configuration() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new Bundle());
	}

	void click(int position) {
		ListView menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.connect_list))
				.getListView();
		shadowOf(menu).performItemClick(position);
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int button) {
		// Idles after the click so that whatever the button handler posts has run.
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	Intent started() {
		// Each call takes the next started activity intent and returns null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
}

/*
 * Starts MainActivity and phoneActivity under Robolectric and checks what a start does: the menu
 * rows, the detail container, the keep-alive service and, when it is set up, the automatic
 * connection to the first host.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheMenuAndStartsTheKeepAliveService() {
		MainActivity activity = new MainScreen().activity;

		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.connect_list);
		ListView listView = list.getListView();
		// These positions match MainScreen's constants, for example Lock/Unlock at 6.
		String[] expected = {"Connect", "Configure", "Settings", "Network status", "Help", "About", "Lock/Unlock"};
		assertEquals(expected.length, listView.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], listView.getAdapter().getItem(i).toString());
		// The detail container is on the same screen as the menu list.
		assertNotNull(activity.findViewById(R.id.connect_detail_container));

		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		// Starting the activity also starts myService and sets keepaliveintent_flag.
		assertEquals(myService.class.getName(), service.getComponent().getClassName());
		assertTrue(myconfig.keepaliveintent_flag);
		// no autoconnect on a new install
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void autoconnectOpensTheSessionOfAConfiguredFirstHost() {
		myconfig.load_registry(RuntimeEnvironment.getApplication(), false);
		myconfig.hostary[0].ip = "127.0.0.1";
		myconfig.hostary[0].user = "me";
		myconfig.param_autoconnect = true;
		// Saved first, so the MainActivity started below finds the host and the autoconnect flag
		// already stored.
		myconfig.save_registry(RuntimeEnvironment.getApplication());

		MainActivity activity = new MainScreen().activity;
		Intent session = shadowOf(activity).getNextStartedActivity();
		assertEquals(MySessionActivity.class.getName(), session.getComponent().getClassName());
		// The host's user is copied into myhusk_user for the session.
		assertEquals("me", myconfig.myhusk_user);
	}

	@Test
	public void phoneActivityShowsTheChosenItemOnItsOwnScreen() {
		new MainScreen();
		phoneActivity activity = Robolectric.buildActivity(phoneActivity.class,
				new Intent().putExtra("item_id", "1")).setup().get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container)
				instanceof iplistfragment);
	}
}

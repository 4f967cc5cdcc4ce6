package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsTheMenuAndStartsTheKeepAliveService() {
		// the host's part: a device with no managed configuration gives an empty bundle
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
				.setApplicationRestrictions(new Bundle());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.connect_list);
		ListView listView = list.getListView();
		String[] expected = {"Connect", "Configure", "Settings", "Network status", "Help", "About", "Lock/Unlock"};
		assertEquals(expected.length, listView.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], listView.getAdapter().getItem(i).toString());
		assertNotNull(activity.findViewById(R.id.connect_detail_container));

		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(myService.class.getName(), service.getComponent().getClassName());
		assertTrue(myconfig.keepaliveintent_flag);
	}
}

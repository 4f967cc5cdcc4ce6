/*
 * Opens the information screens from MainActivity's menu list by label and checks what lands in
 * the detail pane or in the newest dialog. click() searches the list for the label, clicks it,
 * idles the looper and returns the detail fragment's view. The help checks also read the asset
 * files themselves, so a page that the code names but the assets lack fails here.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Scanner;

/**
 * Network status, Help and About (menu items 7, 8, 9), opened from MainActivity's list, and the help pages that
 * the help buttons load.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	private MainActivity start() {
		return new MainScreen().activity;
	}

	private View click(MainActivity activity, String item) {
		// Matching by the shown label instead of a position keeps the tests independent of menu
		// order; every row with that label is clicked.
		ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.connect_list))
				.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(item))
				list.performItemClick(null, i, i);
		// Idling lets the fragment replacement finish before the detail pane is read; the result
		// is null when no detail fragment is shown.
		ShadowLooper.idleMainLooper();
		Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.connect_detail_container);
		return detail == null ? null : detail.getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void networkStatusShowsTheConnectionAndTheAddressesEachTimeItOpens() throws Exception {
		MainActivity activity = start();
		String status = text(click(activity, "Network status"), R.id.netstatus);
		// Robolectric's default active network is a connected mobile one.
		assertTrue(status, status.startsWith("Connected: yes\nNetwork: Mobile\n"));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		assertTrue(status, status.contains(NetworkInterface.getByInetAddress(loopback).getName() + ": "
				+ loopback.getHostAddress() + "\n"));

		// Clearing the active network and opening the item again must give new text, so the status
		// is worked out on each opening.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		status = text(click(activity, "Network status"), R.id.netstatus);
		assertTrue(status, status.startsWith("Connected: no\n"));
	}

	@Test
	public void aboutShowsInTheDetailPaneWhatMyAboutActivityShows() {
		View about = click(start(), "About");
		// The standalone About activity is the reference that the pane must match field by field.
		MyAboutActivity screen = Robolectric.buildActivity(MyAboutActivity.class).setup().get();
		for (int id : new int[] {R.id.licinfo, R.id.licinfo2, R.id.licinfo3})
			assertEquals(text(screen.getWindow().getDecorView(), id), text(about, id));
		assertTrue(text(about, R.id.licinfo).length() > 0);
		// In the pane the OK button is hidden.
		assertEquals(View.GONE, about.findViewById(R.id.btnOk).getVisibility());
	}

	@Test
	public void helpOpensTheQuickHelpPage() throws Exception {
		MainActivity activity = start();
		click(activity, "Help");
		assertShows(activity, "helpquick.htm");
		// the help buttons' pages (HostListTest and SettingsTest press those buttons)
		for (String page : new String[] {"helpconfig.htm", "helpconfig2.htm", "helpbannerkeys.htm"})
			assertTrue(page(activity, page).startsWith("<html><head><title>"));
	}

	/** The latest dialog shows the help page, which is there in the assets. */
	private static void assertShows(Context context, String page) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = dialog.findViewById(R.id.myweb);
		assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
		assertTrue(page(context, page).startsWith("<html><head><title>"));
	}

	private static String page(Context context, String page) throws Exception {
		try (InputStream in = context.getAssets().open(page)) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file; an empty asset would make next() throw.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}

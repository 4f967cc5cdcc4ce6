/*
 * Exercises MySessionActivity's features beyond plain terminal I/O. Each test drives the session
 * through its options menu, the terminal view or lifecycle calls, then checks the outcome on
 * Robolectric shadows of the clipboard, print manager, tone generator, window, input method, Wi-Fi
 * lock and dialogs. It reuses MySessionActivityTest's Host, screen and waitFor, and its own start
 * also waits until the session is online and shows the greeting's last line. setUp rebuilds
 * hostary[0], the key array, the banner and the menu from defaults, and tearDown turns off the
 * myconfig flags the tests switch on, because those static fields outlive each test.
 */
package dk.zalnonia.telnet;

import static dk.zalnonia.telnet.MySessionActivityTest.screen;
import static dk.zalnonia.telnet.MySessionActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Bundle;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.text.InputType;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;

/**
 * The session's extras (clipboard, menu, print, bell, scanners, session settings) against the telnet
 * host of MySessionActivityTest on 127.0.0.1, which echoes what it gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MySessionExtrasTest {

	private MySessionActivityTest.Host host;
	private ActivityController<MySessionActivity> controller;

	@Before
	public void setUp() {
		myconfig.param_my_session = 0;
		// A fresh host entry, so settings that another test class left in hostary[0] do not carry
		// over.
		myconfig.hostary[0] = new myconfig.host_list();
		myconfig.hostary[0].ip = "127.0.0.1";
		myconfig.key_array = myconfig.default_key_array();
		myconfig.knap_a = new String[0];
		// A clone, so changes made through menu_a leave default_menu_a unchanged.
		myconfig.menu_a = myconfig.default_menu_a.clone();
	}

	@After
	public void tearDown() throws IOException {
		if (controller != null) controller.pause().stop().destroy();
		if (host != null) host.close();
		// The bell goes back on and every other flag off, ready for the next test.
		myconfig.param_bell = true;
		myconfig.param_barcode_tab = false;
		myconfig.param_zxing = false;
		myconfig.param_screenon = myconfig.lockscreen = myconfig.param_autokeyboard = false;
		myconfig.param_wifilock = myconfig.param_confirmexit = myconfig.param_backgroundrun = false;
		myconfig.negotiate_display = myconfig.param_raw_input = false;
	}

	private MySessionActivity start(String greeting) throws IOException {
		host = new MySessionActivityTest.Host(greeting);
		myconfig.hostary[0].port = String.valueOf(host.server.getLocalPort());
		controller = Robolectric.buildActivity(MySessionActivity.class).setup();
		MySessionActivity session = controller.get();
		// The text after the last newline, without BEL characters, which show nothing on screen:
		// "ring\007" waits for "ring", and "Hello world\r\nsecond line" waits for "second line".
		String last = greeting.substring(greeting.lastIndexOf('\n') + 1).replace("\007", "");
		waitFor(() -> session.online && screen(session).contains(last));
		return session;
	}

	/** Chooses the session's menu entry by its name, as the right mouse button's menu shows it. */
	private static void choose(MySessionActivity session, String name) {
		ShadowActivity activity = shadowOf(session);
		// The options menu holds only the entries the session added after rightclick_menu; a
		// missing name fails the test.
		Menu menu = activity.getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(name)) {
				activity.clickMenuItem(menu.getItem(i).getItemId());
				return;
			}
		throw new AssertionError("no menu entry " + name);
	}

	@Test
	public void aSelectionCopiesTheChosenCellsAndPasteSendsThemToTheHost() throws IOException {
		MySessionActivity session = start("Hello world\r\nsecond line");
		session.rightclick_menu();
		shadowOf(Looper.getMainLooper()).idle();
		// One entry for each entry of default_menu_a.
		assertEquals(myconfig.default_menu_a.length, shadowOf(session).getOptionsMenu().size());

		choose(session, "Copy");
		// The first Copy turns on selection with the finger; the second Copy ends it and copies
		// the cells.
		assertTrue(session.mouse_active);
		// a finger on the cell (7, 2), dragged to (1, 1)
		touch(session, MotionEvent.ACTION_DOWN, 7, 2);
		touch(session, MotionEvent.ACTION_MOVE, 1, 1);
		touch(session, MotionEvent.ACTION_UP, 1, 1);
		assertTrue((session.vram.read(2, 5) & session.vram.DISPLAY_MOUSE_REVERSE) != 0);
		assertEquals(0, session.vram.read(2, 8) & session.vram.DISPLAY_MOUSE_REVERSE);
		choose(session, "Copy");
		assertFalse(session.mouse_active);
		// Ending the selection also clears its marking.
		assertEquals(0, session.vram.read(2, 5) & session.vram.DISPLAY_MOUSE_REVERSE);

		ClipboardManager cm = (ClipboardManager) session.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Hello w\nsecond ", cm.getPrimaryClip().getItemAt(0).getText().toString());

		cm.setPrimaryClip(ClipData.newPlainText("test", "ls -l\n"));
		choose(session, "Paste");
		// The newline of the pasted text reaches the host as CR.
		waitFor(() -> host.received().equals("ls -l\r"));
	}

	@Test
	public void scansFromTheDeviceAndTheCameraReachTheHostWithEnterAndTab() throws IOException {
		myconfig.param_barcode_tab = true;
		myconfig.param_zxing = true;
		MySessionActivity session = start("$ ");

		// the session connected to the AIDC service, which handed it the reader
		assertNotNull(MySessionActivity.bcr);
		MySessionActivity.bcr.deliver("4006381333931");
		// With param_barcode_tab, a scan is followed by Enter (CR) and then Tab.
		waitFor(() -> host.received().equals("4006381333931\r\t"));

		session.rightclick_menu();
		shadowOf(Looper.getMainLooper()).idle();
		choose(session, "Scan");
		// a Code 128 label in front of the camera
		ImportExportTest.cameraFeature(true);
		// Scan starts an activity for result; its intent is answered below with the decoded text
		// "A-17".
		Intent scan = shadowOf(session).getNextStartedActivityForResult().intent;
		shadowOf(session).receiveResult(scan, 0, ImportExportTest.capture(scan, "A-17", BarcodeFormat.CODE_128));
		// endsWith, since received still holds the first scan.
		waitFor(() -> host.received().endsWith("A-17\r\t"));
	}

	@Test
	public void printHandsTheScreenAdapterToThePrintManager() throws IOException {
		final Object[] handed = new Object[1];
		MySessionActivity session = start("$ ");
		// the print service: takes the document (the adapter wrapped for the binder) and shows no dialog
		IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
				new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
					// Only print is recorded, its second argument being the wrapped document;
					// every method that returns a Bundle gets an empty one, the rest null.
					if (method.getName().equals("print")) handed[0] = args[1];
					return method.getReturnType() == Bundle.class ? new Bundle() : null;
				});
		((ShadowContextImpl) Shadow.extract(session.getBaseContext()))
				.setSystemService(Context.PRINT_SERVICE, new PrintManager(session, service, 0, 0));

		session.rightclick_menu();
		shadowOf(Looper.getMainLooper()).idle();
		choose(session, "Print");
		// The wrapper keeps the adapter in a private field, read by reflection.
		Object adapter = ReflectionHelpers.getField(handed[0], "mDocumentAdapter");
		assertTrue(adapter instanceof MyPrintDocumentAdapter);
		// The adapter prints from the session's own screen memory, the same object.
		assertSame(session.vram, ((MyPrintDocumentAdapter) adapter).vram);
	}

	@Test
	public void theBellSoundsOnlyWhenItIsOn() throws IOException {
		// The shadow keeps played tones across tests, so it is reset first.
		ShadowToneGenerator.reset();
		MySessionActivity session = start("ring\007");
		// The BEL in the greeting played one tone.
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		myconfig.param_bell = false;
		// Called directly with the bell off: the count stays at one.
		session.mybell();
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	@Test
	public void screenOnOrientationLockAndKeyboardActOnTheWindow() throws IOException {
		myconfig.param_screenon = true;
		myconfig.lockscreen = true;
		myconfig.param_autokeyboard = true;
		MySessionActivity session = start("$ ");
		assertTrue((session.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The orientation lock holds the screen in portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, session.getRequestedOrientation());
		InputMethodManager imm = (InputMethodManager) session.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With param_autokeyboard the soft keyboard is shown when the session starts.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// the menu's Keyboard entry hides it again
		session.rightclick_menu();
		shadowOf(Looper.getMainLooper()).idle();
		choose(session, "Keyboard");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void theWifiLockIsHeldWhileConnected() throws IOException {
		myconfig.param_wifilock = true;
		start("$ ");
		WifiManager wm = (WifiManager) controller.get().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// One lock is held while online, and it is released once the host closes the connection.
		assertEquals(1, shadowOf(wm).getActiveLockCount());
		host.close();
		waitFor(() -> !controller.get().online);
		assertEquals(0, shadowOf(wm).getActiveLockCount());
	}

	@Test
	public void leavingAsksFirstWhenConfirmExitIsOn() throws IOException {
		myconfig.param_confirmexit = true;
		MySessionActivity session = start("$ ");
		// With confirm exit, BACK shows a dialog instead of finishing; the positive button
		// confirms.
		session.onBackPressed();
		assertFalse(session.isFinishing());
		AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(session.isFinishing());
	}

	@Test
	public void theConnectionEndsInTheBackgroundUnlessBackgroundRunIsOn() throws IOException {
		myconfig.param_backgroundrun = true;
		MySessionActivity session = start("$ ");
		// With background run, stopping the activity leaves the connection open; restart and
		// resume bring it back before the second stop.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(session.online);
		controller.restart().resume();

		myconfig.param_backgroundrun = false;
		controller.pause().stop();
		// Without it, the stop ends the connection.
		waitFor(() -> !session.online);
	}

	@Test
	public void negotiationIsShownAndRawInputAsksTheKeyboardForKeys() throws IOException {
		myconfig.negotiate_display = true;
		myconfig.param_raw_input = true;
		MySessionActivity session = start("$ ");
		// The session writes the negotiation it receives on screen; the host opens with DO
		// TERMINAL-TYPE, option 24.
		assertTrue(screen(session).startsWith("RCVD DO 24"));

		EditorInfo info = new EditorInfo();
		// raw: the keyboard gets no text field, so it sends each key as a key event
		assertNotNull(session.terminal.onCreateInputConnection(info));
		// TYPE_NULL asks the keyboard for key events instead of text.
		assertEquals(InputType.TYPE_NULL, info.inputType);
	}

	/** A touch on the cell (x, y): view pixels that DotView maps back to that cell. */
	private static void touch(MySessionActivity session, int action, int x, int y) {
		DotView t = session.terminal;
		int extra = ReflectionHelpers.getField(t, "extra");
		// The inverse of DotView's mapping: the cell's middle in emulator pixels, minus the pan
		// offset, divided by the zoom, plus the margins (half the horizontal extra, and extra_y).
		// With charWidth 10, x_offset 0, zoom 1 and extra 0, cell 1 gives px 5.
		float px = ((x - 0.5f) * session.vt.charWidth - t.x_offset) / t.zoom_factor + extra / 2;
		float py = ((y - 0.5f) * session.vt.charHeight - t.y_offset) / t.zoom_factor + t.extra_y;
		long now = SystemClock.uptimeMillis();
		t.dispatchTouchEvent(MotionEvent.obtain(now, now, action, px, py, 0));
	}
}

/*
 * Tests importing and exporting the whole configuration as a URL, whether it arrives by link, by
 * mail or by QR code. start() opens MainActivity with a given intent after clearing managed
 * restrictions, and startConfigure() then selects Configure so that its menu can be clicked.
 * state() writes hostary[0], a named list of static settings, three string arrays and a range of
 * key_array as text, and it can push every one of them away from its value. That lets the
 * round-trip test compare the whole configuration before export with the one after import.
 * capture() and frame() run the real barcode capture activity on a synthetic camera frame, so
 * Import is tested through the scanner's own result.
 */
package dk.zalnonia.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dk.zalnonia.telnet.barcode.BarcodeCaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * Clears managed restrictions before the build so the empty bundle is in place for the whole
	 * start; setup() takes the activity through create, start and resume.
	 */
	static MainActivity start(Intent intent) {
		MainScreen.no_managed_configuration();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static MainActivity startConfigure() {
		MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
		// Idling commits the fragment transaction so that the Configure menu items exist before a
		// test clicks them.
		activity.onItemSelected("2");
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static String message() {
		// Idles first so that a dialog posted by the last action is shown, then reads the newest
		// alert's message.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void configurationUrlImportsOnAFreshInstallAfterYes() {
		// Every setting is a query parameter; %20 and %5C are URL escapes for a space and a
		// backslash.
		String url = "http://telnet.example/config?ip=stock.example&name=Stock%20room&port=2323&ssh=1&termtype=vt100"
				+ "&autologin=1&user=clerk&c1250=2&fontsize=14&colorbg=-16744448&bell=0&keydata_22=%5C033OP";
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		assertEquals("Do you want to import a configuration, and overwrite any existing data", message());
		// Positive is Yes, and nothing is written before it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Configuration has been loaded", message());

		myconfig.load_registry(activity, false); // what was saved
		myconfig.host_list host = myconfig.hostary[0];
		// Joins the host fields into one string so that a single assertion shows the whole actual
		// value.
		assertEquals("stock.example Stock room 2323 true vt100 true clerk 2", host.ip + " " + host.name + " " + host.port
				+ " " + host.use_ssh + " " + host.termtype + " " + host.enable_auto_login + " " + host.user + " " + host.param_1250);
		assertEquals(14, myconfig.param_fixed_font_size);
		// colorbg=-16744448 is the same 32-bit int as 0xff008000, so the colour is stored exactly
		// as given.
		assertEquals(0xff008000, myconfig.param_color_bg);
		assertFalse(myconfig.param_bell);
		// The URL's keydata_22 is expected in the KEY_F1 slot, with %5C033 decoded to the four
		// characters \033.
		assertEquals("\\033OP", myconfig.key_array[tnvt.KEY_F1]);
	}

	@Test
	public void aLockedConfigurationRefusesAConfigurationUrl() {
		MainScreen screen = new MainScreen();
		// The old address is set before locking so that the save done by the lock keeps it.
		myconfig.hostary[0].ip = "old.example";
		screen.click(MainScreen.LOCK);
		LockLicenceTest.answer("secret");  // locks and saves
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://telnet.example/config?ip=stock.example&autoconnect=1")));
		assertEquals("The configuration is locked.", message());
		// The refused URL left the host unchanged.
		assertEquals("old.example", myconfig.hostary[0].ip);
	}

	// the host's fields, the exported settings, banners, menu entries and keys
	static final String[] SETTINGS = {"param_scroll_speed", "param_confirmexit", "param_autoconnect", "param_autokeyboard",
			"param_zxing", "param_belvomex", "param_banner_speed", "param_key2", "param_raw_input", "param_ansi_color",
			"lockscreen", "scrollscreen", "param_color_bg", "param_color_border", "param_color_fg", "param_color_bold",
			"param_color_cursor", "param_color_select", "param_color_button", "param_fixed_font_size", "param_wifilock",
			"param_screenon", "param_barcode_enter", "param_barcode_tab", "param_fixedfont", "param_portrait_keys",
			"param_pzoom", "param_backgroundrun", "negotiate_display", "param_bell", "param_application_mode",
			"param_show_ip", "param_licensename"};

	// the configuration as text; with change set, every part of it is changed afterwards
	static String state(boolean change) throws Exception {
		// Host fields come from the public fields found by reflection, so a field added to
		// host_list is covered without changing this test.
		StringBuilder b = new StringBuilder();
		for (Field f : myconfig.host_list.class.getFields())
			b.append(f.getName()).append('=').append(field(f, myconfig.hostary[0], change)).append('\n');
		for (String name : SETTINGS)
			b.append(name).append('=').append(field(myconfig.class.getField(name), null, change)).append('\n');
		for (String[] list : new String[][]{myconfig.knap_a, myconfig.knap_b, myconfig.menu_a}) {
			b.append(Arrays.toString(list)).append('\n');
			// With change set, each array entry gains or loses an "x" prefix, so two changes in a
			// row restore the entry.
			for (int i = 0; change && i < list.length; i++)
				list[i] = list[i].startsWith("x") ? list[i].substring(1) : "x" + list[i];
		}
		// Keys from KEY_F1 up to index 65 are included; the end index 66 of copyOfRange is
		// exclusive.
		return b.append(Arrays.toString(Arrays.copyOfRange(myconfig.key_array, tnvt.KEY_F1, 66))).toString();
	}

	static Object field(Field f, Object owner, boolean change) throws Exception {
		// Returns the value as it was before any change. With change set, a Boolean is flipped, an
		// Integer gets 1 added and any other field becomes "zz"; for example, false becomes true
		// and 14 becomes 15.
		Object value = f.get(owner);
		if (change)
			f.set(owner, value instanceof Boolean ? !(Boolean) value : value instanceof Integer ? (Integer) value + 1 : "zz");
		return value;
	}

	@Test
	public void exportThenImportGivesBackTheConfiguration() throws Exception {
		MainActivity activity = startConfigure();
		// The returned text is thrown away; only the side effect of moving every value is wanted.
		state(true); // every part away from its default
		myconfig.host_list host = myconfig.hostary[0];
		host.ip = "stock.example";
		host.name = "Stock room";
		host.enq_text = "term 7 & 8 = 100%";  // each value is encoded on its own
		host.password = ""; // never exported
		// Gives each key from KEY_F1 to KEY_END its own value, a backslash, 033[, the index and ~,
		// so a key that lands in the wrong slot on import would show.
		for (int i = tnvt.KEY_F1; i <= tnvt.KEY_END; i++) myconfig.key_array[i] = "\\033[" + i + "~";

		// Export puts a send intent, with the URL as its text, inside a chooser.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.export_item));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String url = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(url, url.startsWith("http://telnet.example/config?ip=stock.example&name=Stock%20room&"));

		// The configuration as it was exported; the import has to restore exactly this.
		String exported = state(false);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		// The URL must resolve to MainActivity as a browsable link, so that opening it from a
		// browser reaches the import.
		assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// A new MainActivity gets the link, asks, and loads it on Yes.
		start(view);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Configuration has been loaded", message());
		assertEquals(exported, state(false));
	}

	@Test
	public void smallExportShowsTheQrPageAndRefusesAnUnconfiguredHost() {
		MainActivity activity = startConfigure(); // a fresh install: the first host is "New..."
		// While slot 0 is still "New..." the small export is refused.
		shadowOf(activity).clickMenuItem(R.id.export_item_small);
		assertEquals("Please, first configure the telnet session, before using the export option", message());

		myconfig.hostary[0].ip = "stock.example";
		shadowOf(activity).clickMenuItem(R.id.export_item_small);
		WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
		assertEquals("file:///android_asset/qr.htm", shadowOf(web).getLastLoadedUrl());
		// Reporting the page as finished makes the app hand it the configuration through a
		// javascript: URL, which becomes the last loaded URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/qr.htm");
		String js = shadowOf(web).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:onscan(\"http://telnet.example/config?ip=stock.example&"));
		// The small export leaves out the parameters starting knap_a_.
		assertFalse(js, js.contains("knap_a_"));

		// the full export with no mail app to take it
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.export_item);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
	}

	static void cameraFeature(boolean on) {
		Application app = RuntimeEnvironment.getApplication();
		// Sets whether the device reports any camera; the camera permission is granted either way,
		// so only the feature decides.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, on);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	// Configure's Import: the camera screen sees a frame with text as a QR code, and its result comes back
	static void scan(MainActivity activity, String text) {
		// Import starts the capture activity for a result, and that result intent is fed back with
		// result code 0, the code capture() checks.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.import_item));
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(scan.intent, 0, capture(scan.intent, text, BarcodeFormat.QR_CODE));
	}

	// the camera screen started by this intent sees a dark frame, then one with text in this format: its result
	static Intent capture(Intent intent, String text, BarcodeFormat format) {
		// Only the capture activity is accepted, so a wrong target fails here before anything
		// runs.
		assertEquals(BarcodeCaptureActivity.class.getName(), intent.getComponent().getClassName());
		BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, intent)
				.setup().get();
		// The private camera field holds the camera opened during setup, whose shadow can deliver
		// preview frames.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]); // a dark frame: no code, keeps looking
		assertFalse(capture.isFinishing());
		shadowOf(camera).invokePreviewCallback(frame(text, format));
		// Finishing after the second frame shows that the first decoded code ends the scan.
		assertTrue(capture.isFinishing());
		assertEquals(0, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		// The decoded Barcode arrives in the "Barcode" extra, and its displayValue must equal the
		// encoded text.
		assertEquals(text, ((Barcode) result.getParcelableExtra("Barcode")).displayValue);
		return result;
	}

	@Test
	public void qrPictureFedToTheCameraImports() {
		cameraFeature(true);
		MainActivity activity = startConfigure();
		scan(activity, "http://telnet.example/config?ip=qr.example&port=2323");
		assertEquals("Configuration has been loaded", message());
		assertEquals("qr.example", myconfig.hostary[0].ip);
		// The port arrives as the string "2323", which is how hostary stores it.
		assertEquals("2323", myconfig.hostary[0].port);
	}

	@Test
	public void importRefusesAPlainTextQrAndACameraLessDevice() {
		// Without the camera feature, Import only explains why and starts nothing.
		cameraFeature(false);
		MainActivity activity = startConfigure();
		shadowOf(activity).clickMenuItem(R.id.import_item);
		assertEquals("Needs a camera to read the QR code. A hardware scanner cannot be used", message());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		cameraFeature(true);
		activity = startConfigure();
		myconfig.hostary[0].ip = "old.example";
		// Plain text decodes as a QR code but is not a configuration URL, so it is refused and the
		// host is kept.
		scan(activity, "Shelf 12");
		assertEquals("QR code is not a telnet configuration URL or it is very large QR and the camera fails to read it correct",
				message());
		assertEquals("old.example", myconfig.hostary[0].ip);
	}

	// an NV21 preview frame (640x480, the camera's preview size) showing text as a barcode of this format
	static byte[] frame(String text, BarcodeFormat format) {
		// NV21 holds a 640x480 luminance plane followed by a half-size chroma plane: 640*480 +
		// 640*480/2 = 460800 bytes. Only the luminance plane is drawn, and the chroma bytes stay
		// 0.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		try {
			// The 400x400 code is centred in the frame: (640-400)/2 = 120 and (480-400)/2 = 40
			// give its top-left corner.
			BitMatrix code = new MultiFormatWriter().encode(text, format, 400, 400);
			for (int y = 0; y < 480; y++)
				for (int x = 0; x < 640; x++)
					frame[y * 640 + x] = (x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40)) ? 0 : (byte) 255;
		} catch (Exception e) {
			// Encoding errors are rethrown unchecked so that the helper needs no throws clause.
			throw new RuntimeException(e);
		}
		return frame;
	}
}

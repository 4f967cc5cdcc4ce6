package dk.zalnonia.telnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start here: MainActivity is launched as the launcher would, and what is on screen is written to a PNG
 * (-Dscreenshot=path, default target/screenshot.png). Run by the README's start command, not by the test run.
 * With -Dconfig=URL the app is first opened with that configuration URL, as Android opens a link with it, and the
 * import is answered "Yes"; when the URL sets autoconnect, the session that MainActivity then starts is launched
 * and given a few seconds to connect before the screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h640dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		MainScreen.no_managed_configuration();

		String config = System.getProperty("config", "");
		if (config.length() > 0) {
			Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(config))).setup();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
					.performClick();
			ShadowLooper.idleMainLooper();
		}

		Activity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null && MySessionActivity.class.getName().equals(next.getComponent().getClassName())) {
			activity = Robolectric.buildActivity(MySessionActivity.class, next).setup().visible().get();
			for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
			}
		}
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}

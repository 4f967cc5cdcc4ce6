/*
 * Opens the camera once the permission is held and a preview surface exists, in either order, then
 * decodes each preview frame until one yields text. The camera is set up from onResume or from the
 * permission answer, and surfaceCreated supplies the holder that the preview needs. onPause
 * releases the camera, so a later onResume opens it again. The one reader is shared by all frames
 * and is reset after each.
 */
package dk.zalnonia.telnet.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Reads a barcode with the camera: each preview frame is decoded with ZXing in every format it reads (QR, EAN,
 * Code 128, ...), and the first code read is returned with result code 0 (success) and the extra "Barcode"
 * carrying its text as displayValue.
 */
public class BarcodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		ActivityCompat.OnRequestPermissionsResultCallback {
	public static final String BarcodeObject = "Barcode";
	/**
	 * Request code matched in onRequestPermissionsResult; answers carrying any other code are
	 * ignored there.
	 */
	private static final int RC_HANDLE_CAMERA_PERM = 2;

	private Camera camera = null;
	private SurfaceHolder holder = null;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
		// Without the permission, the answer to this request starts the camera; with it, onResume,
		// which follows onCreate, does.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_HANDLE_CAMERA_PERM);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_HANDLE_CAMERA_PERM) return;
		// A denied request, or one answered with empty results, ends the activity without setting
		// a result.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) start_camera();
		else finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			start_camera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The frame callback is removed before release, so no frame is delivered for a released
		// camera.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void start_camera() {
		// Both onResume and the permission answer can call this, so the check keeps a single open
		// camera.
		if (camera != null) return;
		camera = Camera.open();
		if (camera == null) { // no back-facing camera
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		// If the surface is not ready yet, surfaceCreated starts the preview once it is.
		if (holder != null) start_preview();
	}

	private void start_preview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("telnet", "camera preview: " + e);
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		holder = h;
		if (camera != null) start_preview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		holder = null;
	}

	// a preview frame in the default NV21 format: its first width*height bytes are the luminance
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (data == null || isFinishing()) return;
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// decode throws ReaderException when the frame holds no code it can read; the activity
			// then keeps running and waits for the next frame.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent result = new Intent();
			result.putExtra(BarcodeObject, new Barcode(text));
			setResult(0, result);
			finish();
		} catch (ReaderException e) {
			// no barcode in this frame: wait for the next
		} finally {
			// Clears the reader's state from this frame before the next decode, whether this one
			// succeeded or not.
			reader.reset();
		}
	}
}

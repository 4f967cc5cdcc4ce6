package dk.zalnonia.telnet.barcode;

import android.app.Activity;

public class BarcodeCaptureActivity extends Activity {
}

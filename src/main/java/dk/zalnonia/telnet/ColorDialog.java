package dk.zalnonia.telnet;

import android.app.Dialog;
import android.content.Context;

public class ColorDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	public ColorDialog(Context context, OnColorChangedListener listener, int color, String title) {
		super(context);
	}
}

/*
 * Lets the user mix a colour with three 0..255 sliders for red, green and blue, with a sample
 * strip above them showing the result. mColor is the one piece of shared state: the constructor
 * strips its alpha, every slider move rebuilds it from all three sliders and repaints the sample,
 * and Ok passes it to the listener. The sliders exist only after onCreate has run.
 */
package dk.zalnonia.telnet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A plain colour picker: one slider each for red, green and blue over a sample of the colour.
 * Ok reports the picked colour (0xRRGGBB, no alpha) through colorChanged and closes.
 */
public class ColorDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener mListener;
	private final String mTitle;
	private int mColor;

	private View sample;
	SeekBar red, green, blue;
	Button ok;

	public ColorDialog(Context context, OnColorChangedListener listener, int color, String title) {
		super(context);
		mListener = listener;
		// Only the low 24 bits are kept, so an input of 0xFF336699 is stored as 0x336699.
		mColor = color & 0xFFFFFF;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitle);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(16, 16, 16, 16);

		sample = new View(getContext());
		layout.addView(sample, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));

		red   = add_slider(layout, Color.red(mColor));
		green = add_slider(layout, Color.green(mColor));
		blue  = add_slider(layout, Color.blue(mColor));
		// Alpha is put back for drawing only; without it the sample would be fully transparent.
		sample.setBackgroundColor(0xFF000000 | mColor);

		ok = new Button(getContext());
		ok.setText("Ok");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(mColor);
				dismiss();
			}
		});
		layout.addView(ok);

		setContentView(layout);
	}

	private SeekBar add_slider(LinearLayout layout, int value) {
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(255);
		// The progress is set before the listener is attached, so building the red slider never
		// runs onProgressChanged while green or blue is still null.
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Color.rgb gives an opaque colour, so the mask removes its alpha to keep mColor
				// in the 0xRRGGBB form.
				mColor = Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress()) & 0xFFFFFF;
				sample.setBackgroundColor(0xFF000000 | mColor);
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		layout.addView(bar);
		return bar;
	}
}

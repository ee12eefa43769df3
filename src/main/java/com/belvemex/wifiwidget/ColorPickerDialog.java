/*
 * Builds its layout in code: a 100-pixel-high colour swatch, then three bars with a 0 to 255
 * range, then an OK button. Every bar change repaints the swatch from the current bar positions.
 * The colour handed back is always opaque, because the alpha byte of the initial colour is never
 * read.
 */
package com.belvemex.wifiwidget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Lets the user set a color with red, green and blue bars, starting from the initial color, and
 * hands it to the listener once when OK is pressed.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
	
	private final OnColorChangedListener mListener;
	private final int mInitialColor;
	/**
	 * Each bar is created in onCreate, so getColor and onProgressChanged work only after the
	 * dialog has been created.
	 */
	private final SeekBar[] mBars = new SeekBar[3];
	private View mSwatch;
	
	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.choose_new_color);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		mSwatch = new View(getContext());
		layout.addView(mSwatch, LinearLayout.LayoutParams.MATCH_PARENT, 100);
		// The bars hold red, green and blue, in that order.
		for(int i = 0; i < mBars.length; i++) {
			mBars[i] = new SeekBar(getContext());
			mBars[i].setMax(255);
			// The shift moves the wanted byte to the bottom before masking: i = 0 shifts by 16
			// (red), 1 by 8 (green), 2 by 0 (blue), so 0xFFFF8000 seeds 255, 128 and 0.
			mBars[i].setProgress(mInitialColor >>> (16 - 8 * i) & 0xFF);
			mBars[i].setOnSeekBarChangeListener(this);
			layout.addView(mBars[i]);
		}
		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(getColor());
				dismiss();
			}
		});
		layout.addView(ok);
		setContentView(layout);
		// Paints the swatch once with the initial colour, since setProgress ran before the swatch
		// existed in the content view. A null bar is fine because onProgressChanged ignores its
		// arguments.
		onProgressChanged(null, 0, false);
	}
	
	private int getColor() {
		// Color.rgb fixes alpha at 0xFF whatever the bars hold.
		return Color.rgb(mBars[0].getProgress(), mBars[1].getProgress(), mBars[2].getProgress());
	}
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		mSwatch.setBackgroundColor(getColor());
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}

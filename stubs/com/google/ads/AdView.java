// Stand-in for the AdMob ad SDK, which can't be had here: an empty banner that loads no ads.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The empty body loads nothing, whereas AdMob's AdView fetches and displays a banner here.
	 */
	public void loadAd(AdRequest request) {
	}
}

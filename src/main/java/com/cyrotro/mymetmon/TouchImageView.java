/*
 * An ImageView that records the size the layout last gave it, so other code can read the current
 * width and height through the getters.
 */
package com.cyrotro.mymetmon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

	private int trackedWidth;
	private int trackedHeight;

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public TouchImageView(Context context) {
	    super(context);
	}
	
	/**
	 * Stores only the new size; both values stay 0 until the first size change.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	    setTrackedWidth(w);
	    setTrackedHeight(h);
	}
	
	public int getTrackedWidth() {
		return trackedWidth;
	}
	
	public void setTrackedWidth(int trackedWidth) {
		this.trackedWidth = trackedWidth;
	}

	public int getTrackedHeight() {
		return trackedHeight;
	}

	public void setTrackedHeight(int trackedHeight) {
		this.trackedHeight = trackedHeight;
	}	
	
	
}

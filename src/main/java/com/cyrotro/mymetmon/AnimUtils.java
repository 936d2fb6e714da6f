package com.cyrotro.mymetmon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations of the log entry screen's panels.
 */
public class AnimUtils {
	private static final long SLIDE_TIME = 300L;

	/**
	 * The layout's children slide up from the bottom, one after another, when it is first laid out.
	 */
	public static void setLayoutAnim_slideupfrombottom(ViewGroup panel, Context ctx) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(SLIDE_TIME);
		panel.setLayoutAnimation(new LayoutAnimationController(animation, 0.25f));
	}

	/**
	 * Starts a slide down out of sight, where the view stays, and returns it so the caller can
	 * wait for its end.
	 */
	public static Animation runSlideDownToBottom(View view) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
		animation.setDuration(SLIDE_TIME);
		animation.setFillAfter(true);
		view.startAnimation(animation);
		return animation;
	}

	public static void runSlideDownToBottom2(View view) {
		runSlideDownToBottom(view);
	}
}

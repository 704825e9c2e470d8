/*
 * Listens for every global layout of the activity's content view and compares the root view's
 * height with the content's height, converting the dp threshold to pixels once, at registration.
 * The listener is called only when the answer changes, so it sees true and false in turn and never
 * the same value twice in a row.
 */
package com.obtavex.commerce;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obtavex.commerce.utill.CommonUtil;

/**
 * Tells a listener when the soft keyboard comes up or goes away. The window resizes for the
 * keyboard (SOFT_INPUT_ADJUST_RESIZE), so the content is taken to be covered by the keyboard when
 * it is more than KEYBOARD_MIN_DP shorter than the window.
 */
public class KeyboardUtils {
	private static final int KEYBOARD_MIN_DP = 200;

	public interface SoftKeyboardToggleListener {
		void onToggleSoftKeyboard(boolean isVisible);
	}

	public static void addKeyboardToggleListener(Activity activity, final SoftKeyboardToggleListener listener) {
		final View content = activity.findViewById(android.R.id.content);
		final int minHeight = CommonUtil.PixelFromDP(activity, KEYBOARD_MIN_DP);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Starts false, so layouts without a keyboard send nothing; the first call comes only
			// once the gap exceeds minHeight.
			private boolean visible = false;

			@Override
			public void onGlobalLayout() {
				// Example: if minHeight came out as 400 px, a 2000 px root over 1400 px of content
				// leaves a 600 px gap, which counts as visible.
				boolean isVisible = content.getRootView().getHeight() - content.getHeight() > minHeight;
				if (isVisible != visible) {
					visible = isVisible;
					listener.onToggleSoftKeyboard(isVisible);
				}
			}
		});
	}
}

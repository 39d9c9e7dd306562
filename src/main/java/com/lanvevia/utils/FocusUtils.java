/*
 * Helpers for giving an EditText focus and for letting a multi-line EditText scroll inside a
 * scrolling parent.
 */
package com.lanvevia.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class FocusUtils {
	/** 让输入框取得焦点 */
	public static void requestFocus(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		editText.requestFocusFromTouch();
	}

	/** ScrollView 里的多行输入框自己滚动:手指在它上面且能滚动时,父布局不拦截 */
	public static void enableScroll(EditText editText, final int viewId) {
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The parent is blocked only while the field can scroll either way; the block
				// stays on until ACTION_UP releases it.
				if (v.getId() == viewId && (v.canScrollVertically(1) || v.canScrollVertically(-1))) {
					v.getParent().requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
				}
				// Returning false leaves the touch to the EditText's own handling.
				return false;
			}
		});
	}
}

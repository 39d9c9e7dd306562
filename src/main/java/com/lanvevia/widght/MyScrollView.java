package com.lanvevia.widght;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** A ScrollView that tells its listener each time a scroll ends up at the bottom of the content. */
public class MyScrollView extends ScrollView {
	private ScrollBottomListener scrollBottomListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollBottomListener(ScrollBottomListener scrollBottomListener) {
		this.scrollBottomListener = scrollBottomListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Fires on every scroll change that lands at or past the bottom, so the listener can be
		// called several times at the end. With a child 2000 tall and a view 800 tall, it fires
		// from t = 1200.
		if (scrollBottomListener != null && getChildCount() > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
			scrollBottomListener.onScrollBottom();
		}
	}

	/**
	 * Only one listener is held, and setting another one replaces it.
	 */
	public interface ScrollBottomListener {
		void onScrollBottom();
	}
}

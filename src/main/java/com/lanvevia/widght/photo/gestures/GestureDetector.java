/*
 * Contract for turning touch events into gesture callbacks and reporting an ongoing scale.
 */
package com.lanvevia.widght.photo.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

	boolean onTouchEvent(MotionEvent ev);

	void setOnGestureListener(OnGestureListener listener);

	boolean isScaling();
}

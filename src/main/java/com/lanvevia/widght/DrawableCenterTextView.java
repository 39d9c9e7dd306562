package com.lanvevia.widght;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** A TextView whose left drawable and text are centred together as one block (one line). */
public class DrawableCenterTextView extends TextView {

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The block is laid out from the left and then moved to the middle in onDraw.
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable left = getCompoundDrawables()[0];
		// The whole text is measured as one line, and only the left drawable is counted.
		float bodyWidth = getPaint().measureText(getText().toString());
		if (left != null) {
			bodyWidth += getCompoundDrawablePadding() + left.getBounds().width();
		}
		// Shifts the left-aligned block so that it is centred. For width 300, left padding 10 and
		// a block of 132, the shift is (300 - 132) / 2 - 10 = 74, and the block then starts at 84.
		canvas.translate((getWidth() - bodyWidth) / 2 - getPaddingLeft(), 0);
		super.onDraw(canvas);
	}
}

package com.lanvevia.widght;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A GridView as tall as all its rows, so it can sit inside a ScrollView without scrolling itself. */
public class NoScollerGridView extends GridView {

	public NoScollerGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a huge size makes the GridView measure every row at full height. The shift
		// by 2 keeps the size within the 30 bits that MeasureSpec leaves beside the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}

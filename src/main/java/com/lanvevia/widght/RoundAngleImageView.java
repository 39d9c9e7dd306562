/*
 * An ImageView drawn through a rounded-rectangle clip whose corner radius comes from XML.
 */
package com.lanvevia.widght;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvevia.R;

/** 圆角图片: the image is clipped to the view's bounds with corners of radius radius_r. */
public class RoundAngleImageView extends ImageView {
	private final Path path = new Path();
	private final RectF rect = new RectF();
	private final float radius;

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		// Without the attribute, the radius is 10 pixels.
		radius = a.getDimension(R.styleable.RoundAngleImageView_radius_r, 10);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt from the current size on each draw, so the clip follows resizes.
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}

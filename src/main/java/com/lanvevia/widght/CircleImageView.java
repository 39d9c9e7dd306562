/*
 * A centre-cropped ImageView clipped to a circle, with a border ring whose width comes from XML
 * and whose colour comes from XML or setBorderColor.
 */
package com.lanvevia.widght;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanvevia.R;

/**
 * 圆形头像: the image is centre-cropped and clipped to the largest circle that fits, with an
 * optional ring (border_width, border_color) drawn over its edge.
 */
public class CircleImageView extends ImageView {
	/**
	 * Rebuilt on every draw, so the circle follows the current size.
	 */
	private final Path path = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderWidth;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		// Set after super, so it overrides any scale type given in XML.
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius fits the shorter side: a 100x80 view gives centre 50,40 and radius 40.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		path.reset();
		path.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		// Restoring here limits the clip to the image, not the border.
		canvas.restore();
		if (borderWidth > 0) {
			// A stroke straddles its path, so insetting it by half the width keeps it inside:
			// width 4 on radius 40 draws at 38 and covers 36 to 40.
			canvas.drawCircle(cx, cy, r - borderWidth / 2f, borderPaint);
		}
	}
}

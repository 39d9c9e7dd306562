// Plain stand-in for the Baidu map SDK in this project: a View holding a BaiduMap that draws no tiles, only the
// centre it shows as text (also its content description). A tap on it is passed to the map's click listener as a
// click at the map's centre (there is no projection).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(24);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.tap();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getContentDescription() != null) {
			canvas.drawText(getContentDescription().toString(), 8, getHeight() / 2f, paint);
		}
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty here; Baidu's MapView pauses, resumes and frees its map in these.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}

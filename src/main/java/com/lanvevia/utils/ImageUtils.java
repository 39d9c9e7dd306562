/*
 * Bitmap helpers for display: wrap a bitmap in a Drawable, shrink it to a quarter of the screen
 * width, or crop it to a centred square.
 */
package com.lanvevia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 显示用的图片处理(读取和压缩见 MsBitmapUtils)
 */
public class ImageUtils {

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(null, bitmap);
	}

	/** 缩小到屏幕宽度的四分之一(一行四张) */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		int width = context.getResources().getDisplayMetrics().widthPixels / 4;
		// Never enlarges: a null or already narrow bitmap comes back unchanged.
		if (bitmap == null || bitmap.getWidth() <= width) {
			return bitmap;
		}
		// Height keeps the aspect ratio: on a 1080-pixel screen, a 1000x800 bitmap becomes
		// 270x216.
		return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
	}

	/** 裁成居中的正方形 */
	public static Bitmap adjustBitmap(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// A 400x300 bitmap gives size 300, cropped from x 50, y 0.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}
}

/*
 * Prepares pictures for upload: decodes a file at reduced size, compresses a bitmap to JPEG bytes,
 * and resolves a gallery URI to a file path.
 */
package com.lanvevia.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * 上传前的图片处理
 */
public class MsBitmapUtils {
	private static final int MAX_SIZE = 1280;

	/** 读取图片文件,缩小到长边不超过 1280 像素 */
	public static Bitmap getimage(Context context, String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample until the long side fits: 4000x3000 needs 4 and decodes at 1000x750.
		// An unreadable file reports -1 sizes, so the sample stays at 1 and the second decode
		// returns null.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 压缩为 jpeg */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 80 of 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		return out.toByteArray();
	}

	/** 相册返回的 uri 对应的文件路径 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			// With no cursor, or with no row below, the URI's own path is returned.
			return uri.getPath();
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : uri.getPath();
		} finally {
			cursor.close();
		}
	}
}

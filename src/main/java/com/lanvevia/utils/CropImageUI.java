/*
 * onCreate reads the image bounds, picks a power-of-two sample size, decodes, crops and shows the
 * result. onClick writes it as a JPEG in the cache directory and returns its path. Any failure
 * during loading ends the screen with a toast.
 */
package com.lanvevia.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvevia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪图片: 把 "urlFile"(路径或 uri) 居中裁成 "width":"height" 的比例并缩放到该尺寸,
 * 确定后存为缓存目录下的 JPEG, 以 "cropImagePath" 返回路径。
 */
public class CropImageUI extends Activity implements View.OnClickListener {

	/**
	 * Assigned only when onCreate succeeds, and the OK listener is registered only after that, so
	 * onClick always has a bitmap.
	 */
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image);
		int width = getIntent().getIntExtra("width", 200);
		int height = getIntent().getIntExtra("height", 200);
		String urlFile = getIntent().getStringExtra("urlFile");
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this returns no bitmap and only fills outWidth and
			// outHeight. Each decode opens a new stream.
			decode(urlFile, options);
			// 先按 2 的倍数缩小读入, 但不小于目标尺寸
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Example: for 4000x3000 to 200x200, the sample size goes 2, 4, 8, giving 500x375. At
			// 16 the height would be 187, below 200, so it stops at 8.
			while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
				options.inSampleSize *= 2;
			}
			// A failed decode returns null, and getWidth then throws into the catch below.
			Bitmap source = decode(urlFile, options);
			int w = source.getWidth(), h = source.getHeight();
			// The largest centred window with the target ratio. For 500x375 and a 300x200 target:
			// cw is 500, ch is 333, and the top offset is 21.
			int cw = Math.min(w, h * width / height), ch = Math.min(h, w * height / width);
			cropped = Bitmap.createScaledBitmap(Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch), width, height, true);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);
		findViewById(R.id.tv_ok).setOnClickListener(this);
	}

	private Bitmap decode(String urlFile, BitmapFactory.Options options) throws IOException {
		Uri uri = Uri.parse(urlFile);
		// A leading "/" is read as a file path, and a file: uri by its path. Any other uri goes
		// through the ContentResolver. The stream is closed in every case.
		try (InputStream in = urlFile.startsWith("/") ? new FileInputStream(urlFile)
				: "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath()) : getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	@Override
	public void onClick(View v) {
		// The millisecond timestamp gives each saved crop its own file.
		File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			// On a write error the screen stays open with no result set, so OK can be pressed
			// again.
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("cropImagePath", file.getAbsolutePath()));
		finish();
	}
}

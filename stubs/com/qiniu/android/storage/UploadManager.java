// Replacement for the Qiniu Android SDK (com.qiniu.android.storage) in this project: put() sends the bytes as a
// multipart/form-data POST (fields token, optional key, file) with HttpURLConnection to the URL in the system
// property "qiniu.upload.url" (default http://upload.qiniu.com/), parses the JSON reply and hands it to the
// handler on the main thread. A transport error gives status -1, the error text and an empty JSONObject.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UploadManager {

	/**
	 * options is ignored here; in the Qiniu SDK it carries extra params, MIME type, progress
	 * handler and cancellation signal.
	 */
	public void put(final byte[] data, final String key, final String token, final UpCompletionHandler handler,
			UploadOptions options) {
		new Thread("qiniu-upload") {
			@Override
			public void run() {
				ResponseInfo info;
				JSONObject json = new JSONObject();
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(
							System.getProperty("qiniu.upload.url", "http://upload.qiniu.com/")).openConnection();
					String b = "----qiniu" + System.nanoTime();
					c.setConnectTimeout(15000);
					c.setReadTimeout(60000);
					c.setDoOutput(true);
					c.setRequestMethod("POST");
					c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
					OutputStream o = c.getOutputStream();
					part(o, b, "token", null, token.getBytes("UTF-8"));
					if (key != null) part(o, b, "key", null, key.getBytes("UTF-8"));
					part(o, b, "file", key == null ? "file" : key, data);
					o.write(("--" + b + "--\r\n").getBytes("UTF-8"));
					o.close();
					int code = c.getResponseCode();
					InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (in != null) {
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
						in.close();
					}
					String body = bytes.toString("UTF-8");
					try {
						json = new JSONObject(body);
					} catch (Exception e) {
						// not JSON: keep the empty object
					}
					info = new ResponseInfo(code, code / 100 == 2 ? null : json.optString("error", body));
				} catch (Exception e) {
					info = new ResponseInfo(-1, e.toString());
				}
				final ResponseInfo result = info;
				final JSONObject response = json;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.complete(key, result, response);
					}
				});
			}
		}.start();
	}

	private static void part(OutputStream o, String boundary, String name, String fileName, byte[] value)
			throws java.io.IOException {
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream")
				+ "\r\n\r\n";
		o.write(head.getBytes("UTF-8"));
		o.write(value);
		o.write("\r\n".getBytes("UTF-8"));
	}
}

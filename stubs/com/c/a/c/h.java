// Replacement for the obfuscated Qiniu Android SDK build (com.c.a = com.qiniu.android) in this project:
// h = storage.UploadManager, a(...) = put(...), delegating to com.qiniu.android.storage.UploadManager.
package com.c.a.c;

import com.c.a.b.j;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

public class h {
	private final UploadManager manager = new UploadManager();

	/** options: the obfuscated UploadOptions; the app always passes null. */
	public void a(byte[] data, String key, String token, final f handler, Object options) {
		manager.put(data, key, token, new UpCompletionHandler() {
			@Override
			public void complete(String k, ResponseInfo info, JSONObject response) {
				handler.a(k, new j(info), response);
			}
		}, null);
	}
}

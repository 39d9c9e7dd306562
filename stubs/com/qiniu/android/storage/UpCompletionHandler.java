// Replacement for the Qiniu Android SDK (com.qiniu.android.storage) in this project: upload result callback,
// called on the main thread; response is the parsed JSON reply, or an empty object when there was none.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
	void complete(String key, ResponseInfo info, JSONObject response);
}

// Replacement for the obfuscated Qiniu Android SDK build (com.c.a = com.qiniu.android) in this project:
// f = storage.UpCompletionHandler, a(key, info, response) is complete(...), called on the main thread.
package com.c.a.c;

import com.c.a.b.j;

import org.json.JSONObject;

public interface f {
	void a(String key, j info, JSONObject response);
}

// Replacement for the obfuscated Qiniu Android SDK build (com.c.a = com.qiniu.android) in this project:
// j = http.ResponseInfo, the same upload outcome as com.qiniu.android.http.ResponseInfo.
package com.c.a.b;

import com.qiniu.android.http.ResponseInfo;

public class j extends ResponseInfo {
	public j(ResponseInfo info) {
		super(info.statusCode, info.error);
	}
}

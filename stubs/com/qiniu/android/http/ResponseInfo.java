// Replacement for the Qiniu Android SDK (com.qiniu.android.http) in this project: the outcome of one upload,
// HTTP status (-1 when the transport failed) and error text (null on success).
package com.qiniu.android.http;

public class ResponseInfo {
	public final int statusCode;
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	@Override
	public String toString() {
		return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
	}
}

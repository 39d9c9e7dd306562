/*
 * Request callback base that only forwards its constructors to MyRequestCallBack, passing the
 * context on as an Activity.
 */
package com.lanvevia.utils;

import android.app.Activity;
import android.content.Context;

/**
 * xUtils 3 请求的回调,与 MyRequestCallBack 相同的返回格式
 */
public abstract class HttpCallback extends MyRequestCallBack {

	public HttpCallback(Context context) {
		// The context must be an Activity, or the cast throws ClassCastException.
		super((Activity) context);
	}

	public HttpCallback(Context context, boolean isAll) {
		super((Activity) context, isAll);
	}

	/** notSystem: 不显示加载框 */
	public HttpCallback(Context context, boolean isAll, boolean notSystem) {
		super((Activity) context, isAll, notSystem);
	}
}

// Plain stand-in for the Baidu map SDK in this project: initialization is a no-op (no native renderer).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}

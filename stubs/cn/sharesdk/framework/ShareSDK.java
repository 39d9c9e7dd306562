// Plain stand-in for ShareSDK in this project: there is no share service, so initialization is a no-op.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}
}

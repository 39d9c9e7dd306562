// Plain stand-in for the WeChat SDK in this project: the API it hands out reports WeChat as installed but sends
// nothing, so WeChat sign-in goes on to Umeng's sign-in stand-in, which answers cancelled.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public boolean sendReq(SendAuth.Req req) {
				return false;
			}
		};
	}
}

// Plain stand-in for the Umeng QQ SSO handler in this project (does nothing).
package com.umeng.socialize.sso;

import android.content.Context;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Context context, String appId, String appKey) {
	}
}

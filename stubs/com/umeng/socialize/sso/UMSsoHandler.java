// Plain stand-in for Umeng socialize SSO handlers in this project: addToSocialSDK and the authorize callback do
// nothing; there is no SSO.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}

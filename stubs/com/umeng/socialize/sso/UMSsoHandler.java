// Plain stand-in for Umeng socialize SSO handlers in this project: d() (add to the SDK) and the authorize
// callback (plain authorizeCallBack and obfuscated a) do nothing; there is no SSO.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
	public void d() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public void a(int requestCode, int resultCode, Intent data) {
	}
}

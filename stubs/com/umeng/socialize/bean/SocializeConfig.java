// Plain stand-in for Umeng socialize in this project: the config; there are no SSO handlers, so getSsoHandler
// answers null.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}

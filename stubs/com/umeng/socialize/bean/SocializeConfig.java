// Plain stand-in for Umeng socialize in this project: the config (obfuscated getter a = SSO handler by request
// code); there are no SSO handlers, so a(int) answers null.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	public UMSsoHandler a(int requestCode) {
		return null;
	}
}

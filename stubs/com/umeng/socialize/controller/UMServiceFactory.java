// Plain stand-in for Umeng socialize in this project: hands out a UMSocialService stand-in.
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService();
	}
}

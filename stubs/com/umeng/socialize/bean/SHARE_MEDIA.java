// Plain stand-in for Umeng socialize in this project: the share/sign-in platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, SINA
}

// Plain stand-in for Umeng socialize in this project: the common base of the share-content classes, a plain
// data carrier (nothing is shared).
package com.umeng.socialize.media;

public class BaseShareContent {
	protected String title;
	protected String shareContent;
	protected String targetUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}

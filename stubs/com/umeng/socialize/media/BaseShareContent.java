// Plain stand-in for Umeng socialize in this project: the common base of the share-content classes, a plain
// data carrier (nothing is shared); it reads as "title | text | image | link" in the share service's output.
package com.umeng.socialize.media;

public class BaseShareContent {
	protected String title;
	protected String shareContent;
	protected UMImage shareImage;
	protected String targetUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	@Override
	public String toString() {
		return title + " | " + shareContent + " | " + shareImage + " | " + targetUrl;
	}
}

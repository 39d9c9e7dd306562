// Plain stand-in for ShareSDK's one-key share in this project: the setters keep nothing and show() opens no
// share sheet (there is no share service).
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setUrl(String url) {
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
	}

	public void show(Context context, String platform) {
	}
}

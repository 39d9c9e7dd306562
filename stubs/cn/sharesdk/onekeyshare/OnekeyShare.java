// Plain stand-in for ShareSDK's one-key share in this project: it keeps the title, text, image path and link
// that the app sets and show() prints them instead of opening a share sheet; nothing is sent (there is no
// share service).
package cn.sharesdk.onekeyshare;

import android.content.Context;

public class OnekeyShare {
	private String title, text, imagePath, url;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Title link, comment and site are dropped here; ShareSDK sends them.
	 */
	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void show(Context context) {
		System.out.println("[stand-in] ShareSDK share sheet, nothing sent: " + title + " | " + text + " | " + imagePath + " | " + url);
	}

	public void show(Context context, String platform) {
		show(context);
	}
}

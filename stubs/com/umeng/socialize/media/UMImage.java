// Plain stand-in for Umeng socialize in this project: a share image, an address or a drawable of the app (data only).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	private final String image;

	public UMImage(Context context, String url) {
		image = url;
	}

	public UMImage(Context context, int resId) {
		image = context.getResources().getResourceEntryName(resId);
	}

	@Override
	public String toString() {
		return image;
	}
}

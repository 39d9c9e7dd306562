// Plain stand-in for the Umeng socialize service in this project (obfuscated names as the app calls them):
// sign-in a(ctx, media, UMAuthListener) answers cancelled, user info a(ctx, media, UMDataListener) answers a
// status that is not 200, c() is the config. Nothing is contacted.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();

	public void a(Context context, SHARE_MEDIA media, SocializeListeners.UMAuthListener listener) {
		listener.a(media);
	}

	public void a(Context context, SHARE_MEDIA media, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		listener.onComplete(-1, null); // no platform answered
	}

	public SocializeConfig c() {
		return config;
	}
}

// Plain stand-in for the Umeng socialize service in this project: sign-in doOauthVerify answers cancelled, user
// info getPlatformInfo answers a status that is not 200, getConfig() is the config. Nothing is contacted. Sharing keeps the share media last set and
// sends nothing: postShare prints it with the platform; openShare prints it and, with no board here, reports
// the board opened and closed to the board listener.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private BaseShareContent media;
	private SocializeListeners.UMShareBoardListener boardListener;

	/**
	 * Only onCancel is called in this stub, with no onStart first; Umeng calls onStart as sign-in
	 * begins.
	 */
	public void doOauthVerify(Context context, SHARE_MEDIA media, SocializeListeners.UMAuthListener listener) {
		listener.onCancel(media);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA media, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		listener.onComplete(-1, null); // no platform answered
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(BaseShareContent media) {
		this.media = media;
	}

	public void setShareBoardListener(SocializeListeners.UMShareBoardListener listener) {
		boardListener = listener;
	}

	public void openShare(Activity activity, boolean forceLogin) {
		System.out.println("[stand-in] Umeng share board, nothing sent: " + media);
		if (boardListener != null) {
			boardListener.onShow();
			boardListener.onDismiss();
		}
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		System.out.println("[stand-in] Umeng share to " + platform + ", nothing sent: " + media);
	}
}

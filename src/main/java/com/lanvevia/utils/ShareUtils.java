/*
 * Offers two sharing paths. showShare builds a ShareSDK OnekeyShare panel, writes the launcher
 * icon to a fixed sdcard file to use as the image, and builds links from url plus cid. The Umeng
 * share methods fill one title, text, image and link into each platform's content through fill.
 * They then either open the share board or post straight to one platform.
 */
package com.lanvevia.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lanvevia.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ShareUtils {
	
	/**
	 * The icon file is written on the calling thread before the panel opens.
	 */
	public static void showShare(Activity activity,boolean isCount,String cid,String content,String url){
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setTitle("示例社区");
		oks.setTitleUrl(url);
		// The text ends in url followed by cid, while the title link uses url alone; url "u" and
		// cid "7" give "u7".
		oks.setText(content+"\n"+url+cid);
					// 把应用图标写到本地，作为分享图片
					String urll= "/sdcard/test.jpg";
					FileOutputStream fileOutputStream=null;
					Bitmap bmp=BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
						try {
							 fileOutputStream = new FileOutputStream(new File(urll));
							// PNG data goes into a file named .jpg; PNG is lossless, so the
							// quality value 100 has no effect.
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}		
		     
		// The path is set even when opening the file failed above, in which case the image may be
		// stale or missing.
		oks.setImagePath(urll);
		oks.setUrl(url+cid);
		oks.setComment("我是测试评论文本");
		oks.setSite("示例社区");
		oks.setSiteUrl(url+cid);
		// 启动分享GUI
		if (isCount) {
			oks.show(activity,cid);
		}else {
			oks.show(activity);
		}
		}	
	
	/**
	 * Works like the method above, except that the caller supplies the title in place of the fixed
	 * site name.
	 */
	public static void showShare(Activity activity,boolean isCount,String title,String cid,String content,String url){
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setTitle(title);
		oks.setTitleUrl(url);
		oks.setText(content+"\n"+url+cid);
					// 把应用图标写到本地，作为分享图片
					String urll= "/sdcard/test.jpg";
					FileOutputStream fileOutputStream=null;
					Bitmap bmp=BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
						try {
							 fileOutputStream = new FileOutputStream(new File(urll));
							bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}		
		     
		oks.setImagePath(urll);
		oks.setUrl(url+cid);
		oks.setComment("我是测试评论文本");
		oks.setSite("示例社区");
		oks.setSiteUrl(url+cid);
		// 启动分享GUI
		if (isCount) {
			oks.show(activity,cid);
		}else {
			oks.show(activity);
		}
		}	

	/**
	 * 友盟分享面板:微信、朋友圈、QQ、新浪的分享内容填好后打开
	 */
	public static void share(Context context, String title, String content, String image, String url) {
		share(context, title, content, image, url, null);
	}

	/** listener: 面板打开 a(),关闭 b() */
	public static void share(Context context, String title, String content, String image, String url,
			SocializeListeners.UMShareBoardListener listener) {
		UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.share");
		// The four platform content objects, WeChat, Moments, QQ and Sina, each receive identical
		// fields.
		for (BaseShareContent shareContent : new BaseShareContent[] { new WeiXinShareContent(), new CircleShareContent(),
				new QQShareContent(), new SinaShareContent() }) {
			fill(context, socialService, shareContent, title, content, image, url);
		}
		// The five-argument overload passes null here, so no board listener is set.
		socialService.setShareBoardListener(listener);
		// context is cast to Activity, so callers must pass an Activity or a ClassCastException is
		// thrown.
		socialService.openShare((Activity) context, false);
	}

	/**
	 * 分享到指定平台
	 */
	public static void share(Context context, BaseShareContent shareContent, SHARE_MEDIA media, String title,
			String content, String image, String url) {
		UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.share");
		fill(context, socialService, shareContent, title, content, image, url);
		// Posts straight to the chosen platform without opening the share board.
		socialService.postShare(context, media, null);
	}

	/** 填好分享内容;图片不是网址(没有,或是调用处的备注)时用应用图标 */
	private static void fill(Context context, UMSocialService socialService, BaseShareContent shareContent, String title,
			String content, String image, String url) {
		shareContent.setTitle(title);
		shareContent.setShareContent(content);
		// Any string starting with "http", including "https", loads as a web image; null or
		// something like "img/a.png" falls back to the launcher icon.
		shareContent.setShareImage(image != null && image.startsWith("http") ? new UMImage(context, image)
				: new UMImage(context, R.drawable.ic_launcher));
		shareContent.setTargetUrl(url);
		socialService.setShareMedia(shareContent);
	}
}

package com.lanvevia.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lanvevia.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ShareUtils {
	
	public static void showShare(Activity activity,boolean isCount,String cid,String content,String url){
		ShareSDK.initSDK(activity);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setTitle("示例社区");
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
}

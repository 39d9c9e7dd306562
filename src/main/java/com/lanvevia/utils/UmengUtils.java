/*
 * Opens Umeng's feedback screen through a FeedbackAgent created for the given activity.
 */
package com.lanvevia.utils;

import android.app.Activity;

import com.umeng.fb.FeedbackAgent;

public class UmengUtils {
	/**
	 * 
	 * 启动吐槽
	 */
	public static  void startTickling(Activity activity){
		FeedbackAgent agent = new FeedbackAgent(activity);
		agent.startFeedbackActivity();
		
	}
}

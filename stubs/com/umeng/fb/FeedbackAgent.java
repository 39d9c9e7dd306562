// Plain stand-in for Umeng feedback in this project: there is no feedback service, so nothing is opened.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
	}
}

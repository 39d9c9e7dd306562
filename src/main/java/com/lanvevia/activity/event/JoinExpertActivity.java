/*
 * Entry screen that opens ApplyOne and finishes at once, so it never stays in the back stack.
 */
package com.lanvevia.activity.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvevia.activity.my.server.apply.ApplyOne;

/**
 * 达人申请入口(网页 myapp://summoned): 转到申请第一步 ApplyOne。
 */
public class JoinExpertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, ApplyOne.class));
		finish();
	}
}

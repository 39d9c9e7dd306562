/*
 * Decides the first screen. On the first start it opens the guide, and the next pass through
 * initDate then either exits or continues. After that it goes to the home screen if a token is
 * stored, and to the login screen otherwise.
 */
package com.lanvevia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvevia.activity.GuideActivity;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.base.BaseActivity;

/**
 * 启动页：首次启动先看引导页，然后未登录进登录页，已登录进首页
 */
public class SplashActivity extends BaseActivity {
	/**
	 * Remembers that the guide was already started, so a second pass through initDate with the
	 * guide flags still true means the guide was left unfinished.
	 */
	private boolean isGuide;// 已打开过引导页

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.splash_activity);
	}

	@Override
	protected void initDate() {
		// 引导页写入 isOne=false 后关闭，回到这里继续；RegisterSucceedActivity 传 isOne=false 跳过引导
		if (getIntent().getBooleanExtra("isOne", true) && app.getUrlSharedPreferences().getBoolean("isOne", true)) {
			if (isGuide) {
				finish();// 没看完引导就返回：退出
			} else {
				isGuide = true;
				startActivity(new Intent(mActivity, GuideActivity.class));
			}
			return;
		}
		boolean login = !TextUtils.isEmpty(app.getSetting().getString("token", ""));
		// This is the same token check as App.isLogin; the flag passed to inActivity is true on
		// both paths.
		inActivity(new Intent(mActivity, login ? HomeActivity.class : LoginActivity.class), true);
	}
}

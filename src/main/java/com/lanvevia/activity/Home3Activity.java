/*
 * Shows the home_three intro layout once. Tapping iv_guide or pressing back writes false under
 * "isOneHome" and closes the screen.
 */
package com.lanvevia.activity;

import android.os.Bundle;
import android.view.View;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 
 * 类说明：首次启动介绍activity
 */
public class Home3Activity extends BaseActivity{

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.home_three);
	}

	@Override
	protected void initDate() {
	}
	@Override
	@OnClick({R.id.iv_guide}) 
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.iv_guide:			
			// finish does not stop this method, so the preference write below still runs.
			finish();
			app.getUrlSharedPreferences().edit().putBoolean("isOneHome", false).commit();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		app.getUrlSharedPreferences().edit().putBoolean("isOneHome", false).commit();
		super.onBackPressed();
	}

}

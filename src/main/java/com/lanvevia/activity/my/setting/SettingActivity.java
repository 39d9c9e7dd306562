/*
 * Settings screen that routes taps to password change, password recovery, feedback and logout.
 * Logout tears the session down in a fixed order. It signs out of the chat service and broadcasts
 * "finish" so listening screens close. It then clears the push alias by setting it to an empty
 * string and wipes all stored preferences, including the token. Finally it opens login and
 * finishes itself.
 */
package com.lanvevia.activity.my.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.easemob.chat.EMChatManager;
import com.lanvevia.R;
import com.lanvevia.activity.ForgetPassword;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.UmengUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Set;

/**
 * 设置
 * 
 * 
 */
public class SettingActivity extends BaseActivity {
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_register)
	TextView tv_register;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.my_setting);
	}

	@Override
	protected void initDate() {
		tv_title.setText("设置");
		tv_register.setVisibility(View.INVISIBLE);
	}

	@Override
	@OnClick({ R.id.iv_back, R.id.rl_setting_update_password,
			R.id.rl_forget_password, R.id.rl_idea, R.id.rl_unlogin,
			R.id.tv_register })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.rl_setting_update_password: // 修改密码
			inActivity(new Intent(mActivity, UpdatePasswordActivity.class),
					false);
			break;
		case R.id.rl_forget_password:// 忘记密码
			Intent tent = new Intent(mActivity, ForgetPassword.class);
			// Sends the same isClose=true extra that UpdatePasswordActivity sends when it opens
			// this screen.
			tent.putExtra("isClose", true);
			inActivity(tent, false);
			break;
		case R.id.rl_idea:
			UmengUtils.startTickling(this);
			break;
		case R.id.rl_unlogin:// 退出登录
			EMChatManager.getInstance().logout();// 退出聊天登录
			sendBroadcast(new Intent("finish"));// 结束其他页面
			JPushInterface.setAliasAndTags(mActivity, "",
					null, new TagAliasCallback() {
						@Override
						public void gotResult(int responseCode, String alias,
								Set<String> tags) {
							if (responseCode == 0) {
								app.toast("设置别名成功");
							}
						}
					});
			// clear() removes every stored key, not just the token, including the "password" value
			// that UpdatePasswordActivity checks against.
			app.getSetting().edit().clear().commit();
			startActivity(new Intent(mActivity, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}

/*
 * Login screen. It can clear stored user data, prefill the account, and log in automatically when
 * asked. On success it copies the server's user fields into the "lanvevia" preferences and
 * replaces the whole task with HomeActivity.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.et_phome)
	EditText et_phome;//手机号码
	@ViewInject(R.id.et_pword)
	EditText et_pword;//密码

	/** 登录返回的用户字段，其它页面从 app.getSetting() 读取 */
	private static final String[] KEYS = { "uid", "account", "username", "token", "emailstatus", "avatarstatus",
			"mobilestatus", "realstatus", "m_level", "avatar_img", "gender", "uptoken", "incity", "profession",
			"interest", "easemob_user", "remark", "inprovince", "resource", "easemob_pass", "permtype", "bind_phone",
			"third_party", "bgimg", "adept", "adept_remark" };

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.login);
	}

	@Override
	protected void addListener() {
		super.addListener();
		// The clear runs before the account is read back, so after a clear the phone field starts
		// empty.
		if (getIntent().getBooleanExtra("clear", false)) {
			app.getSetting().edit().clear().commit();// 未登录或token过期：清除用户信息
		}
		et_phome.setText(app.getSetting().getString("account", ""));
		// Automatic login skips the empty-field checks that the login button applies.
		if (getIntent().getBooleanExtra("isAuto", false)) {
			// 找回密码后 ForgetPassword 已保存帐号和新密码，直接登录
			et_pword.setText(app.getSetting().getString("password", ""));
			login();
		}
	}

	@Override
	protected void initDate() {
		tv_title.setText("登录");
	}

	@OnClick({ R.id.tv_enter_login, R.id.tv_login_a, R.id.tv_wangjile })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_enter_login:
			if (TextUtils.isEmpty(et_phome.getText().toString())) {
				app.toast("请输入手机号");
			} else if (TextUtils.isEmpty(et_pword.getText().toString())) {
				app.toast("请输入密码");
			} else {
				login();
			}
			break;
		case R.id.tv_login_a:// 注册
			inActivity(new Intent(mActivity, RegisterActivity.class), false);
			break;
		case R.id.tv_wangjile:// 忘记密码
			inActivity(new Intent(mActivity, ForgetPassword.class), false);
			break;
		default:
			break;
		}
	}

	/**
	 * 登录，成功后保存用户信息进首页；密码错误等由 MyRequestCallBack 弹出服务器的提示
	 */
	private void login() {
		// Captured as final for the callback and stored with the user data, which is what the
		// isAuto path reads back.
		final String password = et_pword.getText().toString();
		RequestParams params = new RequestParams();
		params.addBodyParameter("account", et_phome.getText().toString());
		params.addBodyParameter("password", password);
		newNetData("Api/Member/login", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String data) {
				try {
					JSONObject info_data = new JSONObject(data);
					SharedPreferences.Editor editor = app.getSetting().edit();
					for (String key : KEYS) {
						editor.putString(key, info_data.optString(key));
					}
					// is_bind_phone is the one field saved as a boolean, with optBoolean giving
					// false when it is absent.
					editor.putBoolean("is_bind_phone", info_data.optBoolean("is_bind_phone"))
							.putString("password", password).commit();
					// NEW_TASK together with CLEAR_TASK removes every earlier activity, so back
					// from the home screen does not return here.
					inActivity(new Intent(mActivity, HomeActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}

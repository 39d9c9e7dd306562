/*
 * Resets a password through SMS verification. The code button checks the phone number and requests
 * an SMS once. The submit button posts the phone, new password and code. On status "1" it saves
 * the account and password to settings, then either closes or opens LoginActivity with isAuto set,
 * depending on the isClose extra.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassword extends BaseActivity {
	@ViewInject(R.id.iv_back)
	ImageView iv_back;
	@ViewInject(R.id.et_phome_forget)
	EditText et_phome;
	@ViewInject(R.id.et_pword_forget)
	EditText et_pword;
	@ViewInject(R.id.tv_register)
	TextView tv_commit;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.et_code_forget)
	EditText et_code;
	@ViewInject(R.id.tv_get_code_forget)
	TextView tv_get_code;
	/**
	 * Read from the isClose extra; true means returning to the caller after success instead of
	 * opening login.
	 */
	private boolean isClose;
	/**
	 * Set after a successful SMS request and never cleared here, so later taps only show the wait
	 * toast; a failed request leaves it false so the user can try again.
	 */
	private boolean isSendSms = false;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.forget_password);
	}
	@Override
	protected void addListener() {
		super.addListener();
		et_pword.setHint("输入新密码");
		isClose = getIntent().getBooleanExtra("isClose", false);
	}
	@Override
	protected void initDate() {
		// The register button is reused as this screen's submit button.
		tv_commit.setText("提交");
		tv_title.setText("找回密码");
	}
	@Override
	@OnClick({R.id.iv_back,R.id.tv_register,R.id.tv_get_code_forget})
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.tv_get_code_forget:  //发送验证码
			if (TextUtils.isEmpty(et_phome.getText().toString())) {
				app.toast("手机号不为能为空",false);
				return;
			}
			if (!FunctionUtils.checkPhone(et_phome.getText().toString())) {
				app.toast("手机号不合法",false);
				return;
			}
			if (!isSendSms) {
			RequestParams params=new RequestParams();
			params.addBodyParameter("tel", et_phome.getText().toString());
			params.addBodyParameter("find", "true");
			newNetData("Api/Utils/sendSms", params, new MyRequestCallBack(mActivity) {
				@Override
				public void success(String info_data) {
					isSendSms = true;
					tv_get_code.setText("验证码已发送");
				}
			});
			} else {
				app.toast("短信已发送请耐心等待",false);
			}
			
			break;
		case R.id.tv_register:
			// Submit only checks that the fields are non-empty; the phone format is checked only
			// on the SMS request.
			if (TextUtils.isEmpty(et_phome.getText().toString())) {
				app.toast("手机号不为能为空",false);
				return;
			}
			if (TextUtils.isEmpty(et_pword.getText().toString())) {
				app.toast("密码不能为空",false);
				return;
			}
			if (TextUtils.isEmpty(et_code.getText().toString())) {
				app.toast("验证码不能为空",false);
				return;
			}
			RequestParams params=new RequestParams();
			params.addBodyParameter("account", et_phome.getText().toString());
			params.addBodyParameter("password", et_pword.getText().toString());
			params.addBodyParameter("type", "1");
			params.addBodyParameter("verCode", et_code.getText().toString());
			loadNetData("api/member/register/t/password", params, new RequestCallBack<String>() {
				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Progress is dismissed on both the success and failure paths before the
					// result is handled.
					mNetProgress.dismiss();
					try {
						JSONObject j = new JSONObject(responseInfo.result);
						// Only status "1" counts as success; any other status shows the server's
						// message and stays on this screen.
						if (j.getString("status").equals("1")) {
							app.toast(j.getString("message"));
							// Stores the phone as the account and the new password in settings
							// before leaving.
							app.getSetting().edit().putString("account", et_phome.getText().toString())
							.putString("password",et_pword.getText().toString()).commit();
							
							if (isClose) {
								outFinsh();
							}else {
								Intent login = new Intent(mActivity,LoginActivity.class);
								login.putExtra("isAuto", true);
								outActivity(login, true);
							}
						} else {
							app.toast(j.getString("message"));
						}
					} catch (JSONException e) {
						// A malformed response is only logged, and the user sees no message.
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					mNetProgress.dismiss();
					app.toast("网络异常，请稍后重试");
				}
			});
			break;
		default:
			break;
		}
	}

}

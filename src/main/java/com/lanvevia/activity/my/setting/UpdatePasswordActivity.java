/*
 * Changes the account password after a series of local checks. The old password must be non-empty,
 * the new password non-empty, the confirmation equal to the new one, and the old password equal to
 * the copy stored in app settings under "password". Only when all of these pass does it post the
 * token and the old, new and repeated passwords to the reset endpoint. On success it overwrites
 * the stored password with the new one and closes.
 */
package com.lanvevia.activity.my.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvevia.R;
import com.lanvevia.activity.ForgetPassword;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 修改密码
 * 
 * 
 */
public class UpdatePasswordActivity extends BaseActivity {

	@ViewInject(R.id.et_re_passwrod)
	EditText et_re_passwrod;
	@ViewInject(R.id.et_passwrod)
	EditText et_passwrod;
	@ViewInject(R.id.et_jiu_passwrod)
	EditText et_jiu_passwrod;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.update_password);
	}

	@Override
	protected void initDate() {

	}

	@Override
	@OnClick({ R.id.tv_back, R.id.rl_forget_password, R.id.tv_ok })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			outFinsh();
			break;
		case R.id.rl_forget_password:// 忘记密码
			Intent tent = new Intent(mActivity, ForgetPassword.class);
			tent.putExtra("isClose", true);
			inActivity(tent, false);
			break;
		case R.id.tv_ok:
			// Checks run in this order and stop at the first failure, so each tap shows one toast.
			// For example, old="a", new="b", repeat="c" reports the mismatch and never reaches the
			// old-password check.
			if (TextUtils.isEmpty(et_jiu_passwrod.getText().toString())) {
				app.toast("旧密码不能为空");
			} else if (TextUtils.isEmpty(et_passwrod.getText().toString())) {
				app.toast("密码不能为空");
			} else if (!et_passwrod.getText().toString()
					.equals(et_re_passwrod.getText().toString())) {
				app.toast("修改密码不一致");
			} else if (!et_jiu_passwrod.getText().toString().equals(app.getSetting().getString("password", ""))) {
				app.toast("旧密码不正确");
			} else {
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", app.getSetting().getString("token", ""));
				params.addBodyParameter("oldPassword", et_jiu_passwrod.getText()
						.toString());
				params.addBodyParameter("newPassword",
						et_passwrod.getText().toString());
				params.addBodyParameter("rePassword", et_re_passwrod.getText()
						.toString());
				newNetData("Api/Member/resetPwd", params,
						new MyRequestCallBack(mActivity) {
							@Override
							public void success(String info_data) {
								// Storing the new value keeps the local old-password check in step
								// with the server for the next change.
								app.getSetting()
										.edit()
										.putString("password", et_passwrod.getText().toString())
										.commit();
								app.toast("密码修改成功");
								outFinsh();
							}
						});
			}
			break;
		default:
			break;
		}
	}

}

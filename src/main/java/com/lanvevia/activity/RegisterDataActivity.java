/*
 * Second registration step. It collects a nickname, a gender, and a "province,city" area picked
 * with SelectLocationTwoActivity. It posts them to the profile update endpoint with the stored
 * token. Only after the server accepts does it copy the values into the preferences and move to
 * RegisterSucceedActivity.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellara.cascade.activity.SelectLocationTwoActivity;
import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 注册(2/2)：昵称、性别、地区
 */
public class RegisterDataActivity extends BaseActivity {
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_register)
	TextView tv_next;//下一步
	@ViewInject(R.id.et_nikename)
	EditText et_nikename;//昵称
	@ViewInject(R.id.rb_select_nan)
	RadioButton rb_select_nan;//男
	@ViewInject(R.id.tv_area)
	TextView tv_area;//地区 "省,市"

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.register_data);
	}

	@Override
	protected void initDate() {
		tv_title.setText("注册(2/2)");
		tv_next.setText("下一步");
	}

	@OnClick({ R.id.rl_area, R.id.tv_register })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_area:
			// Request code 8 is the one onActivityResult matches to read the returned "location".
			inStartActivity(new Intent(mActivity, SelectLocationTwoActivity.class), 8);
			break;
		case R.id.tv_register:
			if (TextUtils.isEmpty(et_nikename.getText().toString().trim())) {
				app.toast("请输入昵称");
			} else {
				submit();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the area text unchanged.
		if (requestCode == 8 && resultCode == RESULT_OK && data != null) {
			tv_area.setText(data.getStringExtra("location"));
		}
	}

	/**
	 * 保存资料，下一步选择职业、兴趣、资源（RegisterSucceedActivity 提交时读取 inprovince）
	 */
	private void submit() {
		final String name = et_nikename.getText().toString().trim();
		// Sends "1" when the male button is checked and "0" in every other case.
		final String gender = rb_select_nan.isChecked() ? "1" : "0";
		String area = tv_area.getText().toString();
		// "省,市"；没有逗号时省和市相同
		final String province = area.contains(",") ? area.substring(0, area.indexOf(',')) : area;
		final String city = area.substring(area.indexOf(',') + 1);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("t", "2");
		params.addBodyParameter("username", name);
		params.addBodyParameter("gender", gender);
		params.addBodyParameter("inprovince", province);
		params.addBodyParameter("incity", city);
		newNetData("Api/Member/updateUinfo", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				// The local copy changes only after a server success, so a failed request leaves
				// the stored profile as it was.
				app.getSetting().edit().putString("username", name).putString("gender", gender)
						.putString("inprovince", province).putString("incity", city).commit();
				inActivity(new Intent(mActivity, RegisterSucceedActivity.class), true);
			}
		});
	}
}

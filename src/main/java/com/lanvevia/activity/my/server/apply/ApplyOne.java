/*
 * Runs the first step of the service-opening flow: it loads the user's existing profile, shows it,
 * checks it and posts the edited fields before moving to ApplyTwo. initData requests
 * serving/talentData, parses the reply into applyBean and hands it to fillForm; the next button
 * posts serving/postBase and passes the same bean on. The tag and phone fields are set through
 * separate screens that report back through onActivityResult. When ApplyTwo returns RESULT_OK,
 * this screen finishes too, so the whole chain closes at once.
 */
package com.lanvevia.activity.my.server.apply;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.my.personal.BindPhoneActivity;
import com.lanvevia.activity.my.personal.SelectSpecialty;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.DarenApplyBean;
import com.lanvevia.utils.FocusUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ApplyOne extends BaseActivity {

	@ViewInject(R.id.atv_domain)
	AppCompatTextView domainView;

	@ViewInject(R.id.atv_phone)
	AppCompatTextView phoneView;

	@ViewInject(R.id.tv_title)
	TextView titleView;

	@ViewInject(R.id.tv_register)
	TextView registerView;

	@ViewInject(R.id.tv_username)
	TextView usernameView;

	@ViewInject(R.id.aet_profession)
	AppCompatEditText professionEdit;

	@ViewInject(R.id.aet_title)
	AppCompatEditText employerEdit;

	/**
	 * Stays null until the talentData reply is parsed. The next button and the tag result both
	 * check it because either can be used before the request completes.
	 */
	DarenApplyBean applyBean = null;

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.apply_daren_one);
	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected void initData() {
		titleView.setText("开启服务");
		registerView.setVisibility(View.INVISIBLE);

		// Both this request and the retry under the next button parse the reply the same way and
		// call fillForm.
		RequestParams params = new RequestParams(ApiUrls.getUrl("serving/talentData"));
		sendRequest(params, new HttpCallback(activity) {
			@Override
			public void success(String string) {
				applyBean = JsonUtils.fromJson(string, DarenApplyBean.class);
				fillForm(applyBean);
			}
		});
	}

	/**
	 * Overwrites all five fields from uInfo, so anything typed before the reply arrives is
	 * replaced. It must only be called with a parsed, non-null bean.
	 */
	private void fillForm(DarenApplyBean applyBean) {
		usernameView.setText(applyBean.getUInfo().getRealname());
		professionEdit.setText(applyBean.getUInfo().getProfession());
		employerEdit.setText(applyBean.getUInfo().getEmployer());
		phoneView.setText(applyBean.getUInfo().getBind_phone());
		domainView.setText(applyBean.getUInfo().getAdept());
	}

	/**
	 * The annotation binds this handler to the four listed views only. Any other id reaches the
	 * default branch and does nothing.
	 */
	@Event({R.id.iv_back, R.id.tv_next, R.id.atv_domain, R.id.atv_phone})
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.iv_back:
				finish();
				break;

			case R.id.tv_next:
				// 数据尚未加载时重新拉取
				if (applyBean == null) {
					RequestParams params = new RequestParams(ApiUrls.getUrl("serving/talentData"));
					sendRequest(params, new HttpCallback(activity) {
						@Override
						public void success(String string) {
							applyBean = JsonUtils.fromJson(string, DarenApplyBean.class);
							fillForm(applyBean);
						}
					});
					app.toast("重新拉取数据中");
					return;
				}

				// The checks run in a fixed order, and the first empty field shows its message and
				// stops. For example, with no real name and no profession, only the real-name
				// message appears. The name comes from the server and is not editable here.
				if (TextUtils.isEmpty(usernameView.getText().toString().trim())) {
					app.toast("请先实名认证");
					return;
				}

				if (TextUtils.isEmpty(professionEdit.getText().toString().trim())) {
					app.toast("请输入认证单位");
					FocusUtils.requestFocus(professionEdit);
					return;
				}

				if (TextUtils.isEmpty(domainView.getText().toString().trim())) {
					app.toast("请选择您的标签");
					return;
				}

				if (TextUtils.isEmpty(employerEdit.getText().toString().trim())) {
					app.toast("请输入职业/头衔");
					FocusUtils.requestFocus(employerEdit);
					return;
				}

				if (TextUtils.isEmpty(phoneView.getText().toString().trim())) {
					app.toast("请去绑定手机");
					return;
				}

				// Only the two editable fields are posted. The tags and phone come from their own
				// screens and are not resent here.
				RequestParams params = new RequestParams(ApiUrls.getUrl("serving/postBase"));
				params.addBodyParameter("profession", professionEdit.getText().toString());
				params.addBodyParameter("employer", employerEdit.getText().toString());
				sendRequest(params, new HttpCallback(activity) {
					@Override
					public void success(String string) {
						// the next steps show the profession from applyBean
						applyBean.getUInfo().setProfession(professionEdit.getText().toString());
						// ApplyTwo reads the bean under the "darenBean" key. Request code 10 ties
						// its RESULT_OK to the finish() call in onActivityResult.
						Intent intent = new Intent(activity, ApplyTwo.class);
						intent.putExtra("darenBean", applyBean);
						startActivityForResult(intent, 10);
					}
				});
				break;

			case R.id.atv_domain:
				// Request code 20 is matched in onActivityResult, which reads the "adept" extra
				// from the result.
				startActivityForResult(new Intent(activity, SelectSpecialty.class), 20);
				break;

			case R.id.atv_phone:
				startActivityForResult(new Intent(activity, BindPhoneActivity.class), 16);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == 16) {
				// The bound phone is read from the stored "bind_phone" setting, not from the
				// returned intent.
				phoneView.setText(app.getSetting().getString("bind_phone", ""));
			} else if (requestCode == 20) {
				domainView.setText(data.getStringExtra("adept"));
				// The tag text is always shown, but it is only copied into the bean if the bean
				// has loaded. ApplyTwo builds its label chips from the bean's adept value.
				if (applyBean != null) {
					applyBean.getUInfo().setAdept(data.getStringExtra("adept"));
				}

			} else if (requestCode == 10) {
				// ApplyTwo returns RESULT_OK only after the preview screen closes with RESULT_OK,
				// so this ends the flow.
				finish();

			}
		}

	}

}

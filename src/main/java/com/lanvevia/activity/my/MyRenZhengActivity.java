/*
 * Shows the state of three verifications fetched from api/verify/verifyStatus. Each status in
 * RenzhengBean labels its row: 0 as "立即认证" in gray, 1 as "已认证" in 0xFFFF8009, and 2 as "认证中..." in
 * gray. A realStatus of 0 also opens ShimingActivity at once. Taps on the real-name or profession
 * rows open ShimingActivity or ProfessionActivity only while that status is 0 and otherwise show a
 * toast. The skill row opens SkillActivity in every case.
 */
package com.lanvevia.activity.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.my.renzheng.ProfessionActivity;
import com.lanvevia.activity.my.renzheng.ShimingActivity;
import com.lanvevia.activity.my.renzheng.SkillActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MyRenZhengActivity extends BaseActivity {
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.tv_my_renzheng_shiming)
	TextView tv_my_renzheng_shiming;
	@ViewInject(R.id.tv_my_renzheng_zhiye)
	TextView tv_my_renzheng_zhiye;
	@ViewInject(R.id.tv_my_renzheng_jineng)
	TextView tv_my_renzheng_jineng;
	/**
	 * Null until the status request succeeds; success fills it and the click handler reads it.
	 */
	private RenzhengBean renzhengBean;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.my_renzheng_activity);
	}

	@Override
	protected void initDate() {
		rl_content.setVisibility(View.VISIBLE);
		startAnimation(iv_load_image);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		newNetData("api/verify/verifyStatus", params, new MyRequestCallBack(mActivity, false, true) {
			@Override
			public void success(String info_data) {
				renzhengBean = JsonUtils.fromJson(info_data, RenzhengBean.class);
				// Values other than 0, 1 and 2 leave the label as the layout set it.
				switch (renzhengBean.realStatus) {
				case 0:
					tv_my_renzheng_shiming.setTextColor(Color.GRAY);
					tv_my_renzheng_shiming.setText("立即认证");
					// Besides setting the label, status 0 sends the user straight to the real-name
					// form when the screen loads.
					inActivity(new Intent(mActivity, ShimingActivity.class), true);
					break;
				case 1:
					tv_my_renzheng_shiming.setTextColor(0xFFFF8009);
					tv_my_renzheng_shiming.setText("已认证");
					break;
				case 2:
					tv_my_renzheng_shiming.setTextColor(Color.GRAY);
					tv_my_renzheng_shiming.setText("认证中...");
					break;
				}
				switch (renzhengBean.proStatus) {
				case 0:
					tv_my_renzheng_zhiye.setTextColor(Color.GRAY);
					tv_my_renzheng_zhiye.setText("立即认证");
					break;
				case 1:
					tv_my_renzheng_zhiye.setTextColor(0xFFFF8009);
					tv_my_renzheng_zhiye.setText("已认证");
					break;
				case 2:
					tv_my_renzheng_zhiye.setTextColor(Color.GRAY);
					tv_my_renzheng_zhiye.setText("认证中...");
					break;
				}
				switch (renzhengBean.skillStatus) {
				case 0:
					tv_my_renzheng_jineng.setTextColor(Color.GRAY);
					tv_my_renzheng_jineng.setText("立即认证");
					break;
				case 1:
					tv_my_renzheng_jineng.setTextColor(0xFFFF8009);
					tv_my_renzheng_jineng.setText("已认证");
					break;
				case 2:
					tv_my_renzheng_jineng.setTextColor(Color.GRAY);
					tv_my_renzheng_jineng.setText("认证中...");
					break;
				}
				rl_content.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * The real-name and profession rows read renzhengBean, which is null until the request
	 * succeeds, so taps on them are ignored until then.
	 */
	@OnClick({ R.id.iv_back, R.id.rl_my_shiming, R.id.rl_my_zhiye, R.id.rl_my_jineng })
	@Override
	public void onClick(View v) {
		if (renzhengBean == null && (v.getId() == R.id.rl_my_shiming || v.getId() == R.id.rl_my_zhiye)) {
			return;
		}
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.rl_my_shiming:
			// 2 is the state labelled "认证中..." in success, so the toast reports a pending review;
			// any other value, 1 included, gets the already-verified toast.
			if (renzhengBean.realStatus == 0) {
				inActivity(new Intent(mActivity, ShimingActivity.class), true);
			}else if (renzhengBean.realStatus == 2) {
				app.toast("小意正在全力审核中");
			}else{
				app.toast("您已经认证通过了");
			}
			break;
		case R.id.rl_my_zhiye:
			if (renzhengBean.proStatus == 0) {
				inActivity(new Intent(mActivity, ProfessionActivity.class), true);
			}else if (renzhengBean.proStatus == 2) {
				app.toast("小意正在全力审核中");
			}else{
				app.toast("您已经认证通过了");
			}
			break;
		case R.id.rl_my_jineng:
			// This row is not covered by the guard above, so null is checked here; all three
			// branches start SkillActivity, so the row opens it whatever the status.
			if (renzhengBean == null || renzhengBean.skillStatus == 0) {
				inActivity(new Intent(mActivity, SkillActivity.class), true);
			}else if (renzhengBean.skillStatus == 2) {
				inActivity(new Intent(mActivity, SkillActivity.class), true);
			}else{
				inActivity(new Intent(mActivity, SkillActivity.class), true);
			}
			break;
		}
	}
	/**
	 * Fields are filled by JsonUtils.fromJson from the status response. A missing key leaves the
	 * int at 0, which reads as "not started".
	 */
	public class RenzhengBean {
		public int realStatus;
		public int proStatus;
		public int skillStatus;
	}
}

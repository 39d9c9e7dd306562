/*
 * Shows the account balance: initDate posts the token to api/account/userbalance, parses the
 * response into an AccountCount, writes its balance into tv_my_money and hides the loading
 * overlay. Clicks go back, open TiXianActivity with that AccountCount as an extra, open
 * DetailsActivity, or bring up the phone dialer.
 */
package com.lanvevia.activity.my;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.my.money.DetailsActivity;
import com.lanvevia.activity.my.money.TiXianActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.AccountCount;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MyMoneyActivity extends BaseActivity {
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.tv_my_money)
	TextView tv_my_money;
	/**
	 * Null until the balance request succeeds; a tap on tv_tixian before then puts that null into
	 * the extra.
	 */
	private AccountCount accountCount;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.my_money_activity);
	}

	@Override
	protected void initDate() {
		rl_content.setVisibility(View.VISIBLE);
		startAnimation(iv_load_image);
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		newNetData("api/account/userbalance", params, new MyRequestCallBack(mActivity, false, true) {

			@Override
			public void success(String info_data) {
				// The whole info_data string is parsed as an AccountCount, and its balance string
				// is shown as is.
				accountCount = JsonUtils.fromJson(info_data, AccountCount.class);
				tv_my_money.setText(accountCount.balance);
				rl_content.setVisibility(View.GONE);
			}
		});
	}

	@OnClick({ R.id.iv_back, R.id.tv_tixian, R.id.tv_details, R.id.tv_call })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.tv_tixian:
			Intent tixian = new Intent(mActivity,TiXianActivity.class);
			tixian.putExtra("accountCount", accountCount);
			inActivity(tixian, false);
			break;
		case R.id.tv_details:
			inActivity(new Intent(mActivity,DetailsActivity.class), false);
			break;
		case R.id.tv_call:
			// ACTION_DIAL only opens the dialer with the number filled in, so the user places the
			// call and no call permission is needed.
			Uri uri = Uri.parse("tel:4000000000"); 
			Intent intent = new Intent(Intent.ACTION_DIAL, uri); 
			startActivity(intent);
			break;
		}
	}
}

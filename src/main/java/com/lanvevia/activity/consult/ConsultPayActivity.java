/*
 * Pays a consult order from the balance or by the other option, in one of two modes. A consultBean
 * extra gives the price and an optional order id directly. Otherwise the cid extra is used to
 * fetch the advisory fee. The balance is fetched separately to label the balance button. A
 * successful payment broadcasts "paySucceed" with the given position, sets RESULT_OK and finishes.
 * It opens a success page only for bean payments that no caller is waiting on.
 */
package com.lanvevia.activity.consult;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.AccountCount;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 托管/支付咨询费: G2 传 cid + position(托管选定接单人的咨询费), G3 传 consultBean(抢单、打赏、追加酬金的订单)。
 * 余额支付由服务器扣款; 成功后发 "paySucceed" 广播(带 position), 返回 RESULT_OK。
 */
public class ConsultPayActivity extends BaseActivity {

	@ViewInject(R.id.rp_select_pay_type)
	RadioGroup rp_select_pay_type;
	@ViewInject(R.id.rb_yue)
	RadioButton rb_yue;
	@ViewInject(R.id.tv_money)
	TextView tv_money;

	private String cid;
	/**
	 * -1 when the extra is absent, and passed on as is in the broadcast.
	 */
	private int position;
	// G3 的订单, G2 时为 null
	private ConsultBean consultBean;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.consult_pay_money);
		position = getIntent().getIntExtra("position", -1);
		consultBean = (ConsultBean) getIntent().getSerializableExtra("consultBean");
		// A bean's cid takes precedence over a "cid" extra.
		cid = consultBean != null ? consultBean.cid : getIntent().getStringExtra("cid");
	}

	@Override
	protected void addListener() {
		super.addListener();
		// In bean mode the shown amount is the bean's price, and no request is made for the fee.
		if (consultBean != null) {
			tv_money.setText("¥" + consultBean.price);
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("cid", cid);
		newNetData("api/consult/view", params, new MyRequestCallBack(mActivity, false, true) {
			@Override
			public void success(String info_data) {
				tv_money.setText("¥" + JsonUtils.fromJson(info_data, ConsultBean.class).advisory_fee);
			}
		});
	}

	@Override
	protected void initDate() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		newNetData("api/account/userbalance", params, new MyRequestCallBack(mActivity, false, true) {
			@Override
			public void success(String info_data) {
				rb_yue.setText("余额支付（余额¥" + JsonUtils.fromJson(info_data, AccountCount.class).balance + "）");
			}
		});
	}

	@Override
	@OnClick({ R.id.tv_pay })
	public void onClick(View v) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("cid", cid);
		// The order id is sent only in bean mode, and only when the bean has one.
		if (consultBean != null && consultBean.oid != null) {
			params.addBodyParameter("oid", consultBean.oid);
		}
		// Any state other than rb_yue checked, including nothing checked, sends "alipay".
		params.addBodyParameter("paytype", rp_select_pay_type.getCheckedRadioButtonId() == R.id.rb_yue ? "balance" : "alipay");
		newNetData("api/order/pay", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				sendBroadcast(new Intent("paySucceed").putExtra("position", position));
				app.toast("支付成功");
				setResult(RESULT_OK);
				// 等结果的调用方(追加酬金)自己提示; 其余订单进支付成功页
				if (consultBean != null && getCallingActivity() == null) {
					startActivity(new Intent(mActivity, ConsultPaySucceed.class).putExtra("consultBean", consultBean));
				}
				finish();
			}
		});
	}
}

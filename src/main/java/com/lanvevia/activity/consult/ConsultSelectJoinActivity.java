/*
 * Confirms the chosen taker and the advisory fee, then opens ConsultPayActivity with the cid and
 * position. It passes RESULT_OK back to its own caller only after the payment screen reports
 * success.
 */
package com.lanvevia.activity.consult;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.ConsultJoinBean;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 已选定接单人(ConsultJoinActivity 已调 api/consult/select): 显示接单人和咨询费, 去托管;
 * 托管成功后返回 RESULT_OK。
 */
public class ConsultSelectJoinActivity extends BaseActivity {

	@ViewInject(R.id.tv_order_person)
	TextView tv_order_person;
	@ViewInject(R.id.tv_money)
	TextView tv_money;

	private ConsultBean consultBean;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.consult_select_join);
		// Required: addListener and onClick both read it without a null check.
		consultBean = (ConsultBean) getIntent().getSerializableExtra("consultBean");
	}

	@Override
	protected void addListener() {
		super.addListener();
		ConsultJoinBean resultBean = (ConsultJoinBean) getIntent().getSerializableExtra("resultBean");
		tv_order_person.setText("接单人：" + resultBean.username);
		tv_money.setText("咨询费：¥" + consultBean.advisory_fee);
	}

	@Override
	protected void initDate() {
	}

	@Override
	@OnClick({ R.id.tv_ok })
	public void onClick(View v) {
		Intent intent = new Intent(mActivity, ConsultPayActivity.class);
		intent.putExtra("cid", consultBean.cid);
		// The list position is passed through so the payment broadcast can name the row.
		intent.putExtra("position", getIntent().getIntExtra("position", -1));
		inStartActivity(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled payment leaves this screen open so the user can try again.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			outFinsh();
		}
	}
}

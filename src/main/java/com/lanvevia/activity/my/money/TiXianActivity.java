/*
 * Withdrawal form filled in from the AccountCount passed as the "accountCount" extra. addListener
 * reads that extra and initDate uses it, so initDate depends on addListener having run first. The
 * confirm button checks that all five fields are non-empty and that the amount parses as a number.
 * It then posts the token, bank name, card number and amount to the withdraw endpoint and opens an
 * AlertDialog activity on success.
 */
package com.lanvevia.activity.my.money;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.AccountCount;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class TiXianActivity extends BaseActivity{
	
	@ViewInject(R.id.et_nikaname)
	EditText et_nikaname;
	@ViewInject(R.id.et_mobile)
	EditText et_mobile;
	@ViewInject(R.id.et_bank_type)
	EditText et_bank_type;
	@ViewInject(R.id.et_bank_number)
	EditText et_bank_number;
	@ViewInject(R.id.et_money)
	EditText et_money;
	@ViewInject(R.id.tv_my_money_meesage)
	TextView tv_my_money_meesage;
	
	//传过来的账户数据
	private AccountCount accountCount;
	@Override
	protected void initView(Bundle savedInstanceState){
		setContentView(R.layout.my_money_tixian);
	}
	@Override
	protected void addListener(){
		
		super.addListener();
		// This is the only place accountCount is set; initDate dereferences it without a null
		// check.
		accountCount = (AccountCount) getIntent().getSerializableExtra("accountCount");
		
	}
	@Override
	protected void initDate()
	{
		et_nikaname.setText(accountCount.realname);
		et_mobile.setText(accountCount.telephone);
		// Html.fromHtml renders the balance in red and turns each <br> into a line break.
		String source = "您本次最多可转<font color='#ff0000'>"+accountCount.balance+"</font>元<br><br>申请成功，提现金额将于3个工作日内到账；提现失败，资金将自动退还到您的高朋汇账户中。";
		tv_my_money_meesage.setText(Html.fromHtml(source));
	}
	@Override
	@OnClick({ R.id.iv_back,R.id.tv_ok})
	public void onClick(View v){
		switch (v.getId())
		{
		case R.id.iv_back:
			outFinsh();
			break;
			// 确定提现
		case R.id.tv_ok:
			// Fields are checked in order, and the first empty one shows a toast and leaves the
			// switch without sending anything.
			if (TextUtils.isEmpty(et_nikaname.getText().toString()))
			{
				app.toast("收款姓名不能为空");
				break;
			}
			if (TextUtils.isEmpty(et_mobile.getText().toString()))
			{
				app.toast("手机号码不能为空");
				break;
			}
			if (TextUtils.isEmpty(et_bank_type.getText().toString()))
			{
				app.toast("开户银行不能为空");
				break;
			}
			if (TextUtils.isEmpty(et_bank_number.getText().toString()))
			{
				app.toast("银行帐号不能为空");
				break;
			}
			if (TextUtils.isEmpty(et_money.getText().toString()))
			{
				app.toast("金额不能为空");
				break;
			}
			try{
				// This only checks that the amount parses: "12.5" and "1e3" pass and "abc" fails.
				// The typed text, not the parsed value, is what gets sent.
				Double.parseDouble(et_money.getText().toString());
			}catch (Exception e) {
				app.toast("请输入正确的金额");
				break;
			}
			
			//做请求
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
			params.addBodyParameter("bankname", et_bank_type.getText().toString());
			params.addBodyParameter("bankcardno", et_bank_number.getText().toString());
			params.addBodyParameter("price", et_money.getText().toString());
			newNetData("api/account/withdraw",params, new MyRequestCallBack(mActivity){

				@Override
				public void success(String info_data)
				{
					// On success a separate dialog activity opens with cancel=true and a
					// confirmation message; this form stays open underneath it.
					startActivity(new Intent(mActivity,AlertDialog.class)
					.putExtra("cancel", true)
					.putExtra("msg", "申请成功，提现金额将于3个工作日内到账。"));
					
				}
			});
			
			break;
		default:
			break;
		}
	}

}

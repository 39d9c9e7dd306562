/*
 * Shows a publish menu and always returns RESULT_OK to its caller before finishing. The consult
 * entry opens PublishConsultActivity. The activity entry opens PublishActivity only when the
 * "permtype" setting is "1"; otherwise it shows AlertDialog for result 1111. onActivityResult then
 * closes on OK, or on DIALOG_cancel opens ChatActivity with fixed support-contact extras first.
 */
package com.lanvevia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanvevia.R;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.activity.msg.hx.activity.ChatActivity;
import com.lanvevia.activity.publish.PublishActivity;
import com.lanvevia.activity.publish.PublishConsultActivity;
import com.lanvevia.base.BaseActivity;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class Home2Activity extends BaseActivity{
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.three_fragment);
	}

	@Override
	protected void initDate() {
	}
	
	@Override
	@OnClick({R.id.tv_publish_activity,R.id.tv_publish_pay,R.id.rl_bg,R.id.iv_three})
    public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.tv_publish_pay:
			setResult(Activity.RESULT_OK);
			finish();
			// finish only schedules closing, so starting the next activity afterwards still works.
			startActivity(new Intent(mActivity,PublishConsultActivity.class));
			break;
		case R.id.tv_publish_activity:
			// A missing "permtype" defaults to "", which falls into the no-permission dialog
			// branch.
			if(app.getSetting().getString("permtype", "").equals("1")){
				startActivity(new Intent(mActivity,PublishActivity.class));
				setResult(Activity.RESULT_OK);
				finish();
			}else{
				Intent it=new Intent(mActivity,AlertDialog.class);
				it.putExtra("btn_ok", "取消");
				it.putExtra("msg", "您暂无发布活动权限，<br>要获取发布权限请联系客服小蓝或<br>致电 4000000000");
				it.putExtra("cancle", "联系小蓝");it.putExtra("cancel", true);
				startActivityForResult(it, 1111);
			}
			break;
		case R.id.rl_bg:
		case R.id.iv_three:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1111 is handled; any other result code leaves this menu open.
		if(requestCode==1111&&resultCode==Activity.RESULT_OK){
			setResult(Activity.RESULT_OK);
			finish();
		}else if(requestCode==1111&&resultCode==AlertDialog.DIALOG_cancel){
			Intent it=new Intent(mActivity, ChatActivity.class);
			it.putExtra("userId", "13800000000");
			it.putExtra("username", "客服小蓝");
			it.putExtra("toOther", "10000");
			startActivity(it);
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}

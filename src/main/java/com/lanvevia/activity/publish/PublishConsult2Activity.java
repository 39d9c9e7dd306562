/*
 * Second step of publishing a paid consultation. It reads the content, fee, end time and type from
 * the launching intent, plus an optional cid for editing an existing item and an optional
 * preselected person. The user chooses public or private, and invitees are kept in
 * resultSelectPersonS keyed by uid. On submit it checks the phone number and the agreement box,
 * builds the request and posts to the issue or update endpoint, then returns the server id through
 * setResult. Location requests start on the shared client when the view is created.
 */
package com.lanvevia.activity.publish;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.lanvevia.R;
import com.lanvevia.activity.TiaoLiActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.SelectPersonS;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布咨询第二页
 * 
 */
public class PublishConsult2Activity extends BaseActivity {
	@ViewInject(R.id.cb_consult_two)
	CheckBox cb_consult_two;// 同意协议
	@ViewInject(R.id.tv_consult_two_xieyi)
	TextView tv_consult_two_xieyi;// 协议
	@ViewInject(R.id.et_consult_phone)
	EditText et_consult_phone;

	@ViewInject(R.id.ll_consult_select_person)
	LinearLayout ll_consult_select_person;
	@ViewInject(R.id.tv_consult_select)
	TextView tv_consult_select;
	@ViewInject(R.id.rg_select_nan_nv)
	RadioGroup rg_select_nan_nv;

	@ViewInject(R.id.ll_consult_two_xieyi)
	LinearLayout ll_consult_two_xieyi;
	/**
	 * Holds the most recent instance; it is assigned in initView and never reset in this class.
	 */
	public static PublishConsult2Activity CONSULT2ACTIVITY;

	/*****
	 * 从上个页面传递过来的参数
	 ****/
	private String type;
	private String content;
	private String advisory_fee;
	private String end_time;
	private SelectPersonS selectPerson;
	private String invites_uids;
	/**
	 * When non-empty, the screen edits an existing consultation: initDate loads its invitees and
	 * publishCommit sends the value as aid to the update endpoint. It is assigned in addListener,
	 * so initDate's edit branch relies on addListener having run first.
	 */
	private String cid;

	// 百度定位客户端
	private LocationClient mLocationClient;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.publish_consult_two);
		CONSULT2ACTIVITY = PublishConsult2Activity.this;
		// 初始化定位相关控件
		mLocationClient = app.mLocationClient;
		// 初始化定位参数
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);// 设置定位模式
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setCoorType("gcj02");// 返回的定位结果坐标类型为gcj02
		// Requests a location fix every 20000 ms once start() runs on the app-wide client.
		option.setScanSpan(20000);// 设置发起定位请求的间隔时间为20000ms
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	@Override
	protected void initDate() {
		String string = "<font color='#595959'>　同意</font>《付费咨询用户协议》";
		tv_consult_two_xieyi.setText(Html.fromHtml(string));// 协议
		ll_consult_select_person.setVisibility(View.GONE);
		// 私有显示选择人 反之
		if (isPublic) {
			ll_consult_select_person.setVisibility(View.GONE);
		} else {
			ll_consult_select_person.setVisibility(View.VISIBLE);
		}
		
		// 编辑任务时根据cid获取邀请人的信息
		if (!TextUtils.isEmpty(cid)) {
			rg_select_nan_nv.setVisibility(View.GONE);
			ll_consult_select_person.setVisibility(View.VISIBLE);
			RequestParams param = new RequestParams();
			param.addBodyParameter("token", app.getSetting().getString("token", ""));
			param.addBodyParameter("cid", cid);
			newNetData("api/consult/invitelistbycid", param, new MyRequestCallBack(mActivity) {
				@Override
				public void success(String info_data) {
					try {
						JSONArray jArr = new JSONArray(info_data);
						for (int i = 0; i < jArr.length(); i++) {
							SelectPersonS parseJson = JsonUtils.fromJson(jArr.get(i).toString(), SelectPersonS.class);
							// Entries are keyed by uid, so a server entry with the same uid as the
							// preselected person replaces it instead of adding a second entry.
							resultSelectPersonS.put(parseJson.uid, parseJson);
						}
						if (resultSelectPersonS.size() == 0) {
							tv_consult_select.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
						} else {
							tv_consult_select.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							tv_consult_select.setText("选择(" + resultSelectPersonS.size() + ")人");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		// Runs right away, before the network reply arrives, so it reflects only entries already
		// in the map, such as selectPerson. The callback repeats the same update after loading.
		if (resultSelectPersonS.size() == 0) {
			tv_consult_select.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else {
			tv_consult_select.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tv_consult_select.setText("选择(" + resultSelectPersonS.size() + ")人");
		}
	}

	private void getData() {
		content = getIntent().getStringExtra("content");
		advisory_fee = getIntent().getStringExtra("advisory_fee");
		end_time = getIntent().getStringExtra("end_time");
		type = getIntent().getStringExtra("type");
		MLog.e(content + "::" + advisory_fee + "::" + end_time + "::" + type);
		// If any first-page value is missing, the screen closes. finish() does not return, so
		// addListener still runs to its end.
		if (TextUtils.isEmpty(content) || TextUtils.isEmpty(advisory_fee) || TextUtils.isEmpty(end_time) || TextUtils.isEmpty(type)) {
			app.toast("参数异常！请检查咨询发布第一个页面");
			finish();
		}
	}

	@Override
	protected void addListener() {
		super.addListener();
		getData();
		cid = getIntent().getStringExtra("cid");
		selectPerson = (SelectPersonS) getIntent().getSerializableExtra("selectPerson");
		rg_select_nan_nv.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rv_publich:
					ll_consult_select_person.setVisibility(View.GONE);
					isPublic = true;
					break;
				case R.id.rb_no_publich:
					ll_consult_select_person.setVisibility(View.VISIBLE);
					isPublic = false;
					break;
				}
			}
		});

		// A preselected person forces private mode with that person already in the map. For one
		// person the label reads "选择(1)人".
		if (selectPerson != null) {
			ll_consult_select_person.setVisibility(View.VISIBLE);
			isPublic = false;
			// The listener is attached above, so check() also fires it, which sets the picker's
			// visibility and isPublic.
			rg_select_nan_nv.check(R.id.rb_no_publich);
			resultSelectPersonS.put(selectPerson.uid, selectPerson);
			tv_consult_select.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tv_consult_select.setTextColor(getResources().getColor(R.color.zhuti));
			tv_consult_select.setText("选择(" + resultSelectPersonS.size() + ")人");
		} else {
			rg_select_nan_nv.check(R.id.rv_publich);
		}
		et_consult_phone.setText(app.getSetting().getString("account", ""));
	}

	private Map<String, SelectPersonS> resultSelectPersonS = new HashMap<String, SelectPersonS>();

	@Override
	@OnClick({ R.id.ll_consult_select_person, R.id.tv_back, R.id.tv_publish_consult, R.id.ll_consult_two_xieyi, R.id.tv_set_private_invite })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			outFinsh();
			break;
		case R.id.tv_publish_consult:
			publishCommit();
			break;
		case R.id.ll_consult_select_person:// 选择粉丝
			// With nobody chosen, the search screen opens for a result with request code 2,
			// handled in onActivityResult. Otherwise the current map is passed to the selection
			// screen without waiting for a result.
			if (resultSelectPersonS.size() == 0) {
				Intent intent = new Intent(mActivity, SearchConsultPersonActivity.class);
				inStartActivity(intent, 2);
			} else {
				Intent intent = new Intent(mActivity, SelectActivityPublishActivity.class);// 选人界面
				intent.putExtra("persons", (Serializable) resultSelectPersonS);
				intent.putExtra("consult", true);
				inActivity(intent, false);
			}
			break;
		case R.id.ll_consult_two_xieyi:// 协议
			Intent intent2 = new Intent(mActivity, TiaoLiActivity.class);
			intent2.putExtra("type", "2");
			startActivity(intent2);
			break;
		}
	}

	/**
	 * True means public. It is changed by the radio group listener and forced to false by a
	 * preselected person.
	 */
	private boolean isPublic = true;

	/**
	 * 点击发布任务
	 */
	private void publishCommit() {
		if (TextUtils.isEmpty(et_consult_phone.getText().toString())) {
			app.toast("手机号码不能为空");
		} else if (!cb_consult_two.isChecked()) {
			app.toast("请同意协议");
		} else if (!isPublic && resultSelectPersonS.size() == 0) {
			Toast.makeText(mActivity, "您选择了不公开,且没有指定人,这样会导致没人能接单哟!", Toast.LENGTH_LONG).show();
		} else {
			// 发布任务的网络请求
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));// 用户的token
			// 邀请的人
			if (!TextUtils.isEmpty(cid)) {// 如果cid存在则是修改状态
				params.addBodyParameter("aid", cid);
				params.addBodyParameter("is_public", "0");
				StringBuffer invite_id = new StringBuffer();
				List<SelectPersonS> allvalues = new ArrayList<SelectPersonS>(resultSelectPersonS.values());
				// Joins uids with commas and no trailing comma: uids 5 and 8 give "5,8". The order
				// follows HashMap iteration, and an empty map gives "".
				for (int i = 0; i < allvalues.size(); i++) {
					if (i == allvalues.size() - 1) {
						invite_id.append(allvalues.get(i).uid);
					} else {
						invite_id.append(allvalues.get(i).uid + ",");
					}
				}
				params.addBodyParameter("invite_id", invite_id.toString());
			} else {// 如果为null则是发布状态
				// 私有或者公有任务
				if (isPublic) {
					params.addBodyParameter("is_public", "1");
				} else {
					params.addBodyParameter("is_public", "0");
					StringBuffer invite_id = new StringBuffer();
					List<SelectPersonS> allvalues = new ArrayList<SelectPersonS>(resultSelectPersonS.values());
					for (int i = 0; i < allvalues.size(); i++) {
						if (i == allvalues.size() - 1) {
							invite_id.append(allvalues.get(i).uid);
						} else {
							invite_id.append(allvalues.get(i).uid + ",");
						}
					}
					// A non-empty invites_uids is appended after a comma. With an empty map and
					// invites_uids "9", the result is ",9".
					if (TextUtils.isEmpty(invites_uids)) {
					} else {
						invite_id.append("," + invites_uids);
					}
					params.addBodyParameter("invite_id", invite_id.toString());
				}
			}
			params.addBodyParameter("cate_id", "4");
			params.addBodyParameter("content", content);// 内容
			params.addBodyParameter("type", type);// 类型
			params.addBodyParameter("advisory_fee", advisory_fee);// 咨询费用
			params.addBodyParameter("end_time", end_time);// 时间
			params.addBodyParameter("telephone", et_consult_phone.getText().toString());
			// getString returns "未知" when the key is absent, so this branch runs only for a stored
			// empty province. In that case city is not sent.
			if (TextUtils.isEmpty(app.getSetting().getString("province", "未知"))) {
				params.addBodyParameter("province", "未知");
			} else {
				params.addBodyParameter("province", app.getSetting().getString("province", "未知"));
				params.addBodyParameter("city", app.getSetting().getString("city", "未知"));
			}
			if (TextUtils.isEmpty(cid)) {// 发布
				newNetData("api/article/issue", params, new MyRequestCallBack(mActivity) {
					@Override
					public void success(String info_data) {
						setResultValue(info_data, false);
					}
				});
			} else {// 修改
				newNetData("Api/article/update", params, new MyRequestCallBack(mActivity) {
					@Override
					public void success(String info_data) {
						setResultValue(info_data, true);
					}
				});
			}
		}
	}

	/**
	 * Expects a JSON object with an "id" field and returns it as cid, together with the update
	 * flag, before closing. A JSONException leaves the screen open with no result set.
	 */
	private void setResultValue(String info_data, boolean isUpdate) {
		MLog.e(info_data);
		try {
			JSONObject jsonObject = new JSONObject(info_data);
			Intent i = new Intent();
			i.putExtra("update", isUpdate);
			i.putExtra("cid", jsonObject.getString("id"));
			setResult(RESULT_OK, i);
			outFinsh();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 with RESULT_OK is handled. Returned persons are merged into the
		// existing map by uid rather than replacing it.
		if (null != data) {
			if (requestCode == 2 && resultCode == RESULT_OK) {
				List<SelectPersonS> tempResult = new ArrayList<SelectPersonS>();
				tempResult.clear();
				List<SelectPersonS> tempResult1 = (List<SelectPersonS>) data.getSerializableExtra("persons");
				for (int i = 0; i < tempResult1.size(); i++) {
					resultSelectPersonS.put(tempResult1.get(i).uid, tempResult1.get(i));
				}
				if (resultSelectPersonS.size() > 0) {
					tv_consult_select.setGravity(Gravity.RIGHT);
					tv_consult_select.setText("选择(" + resultSelectPersonS.size() + ")人");
				} else {
					// Reached only when the returned list is empty and nobody had been chosen
					// before.
					tv_consult_select.setGravity(Gravity.LEFT);// 指定粉丝参与
					tv_consult_select.setText("指定粉丝参与");
				}
			}
		}
	}
}

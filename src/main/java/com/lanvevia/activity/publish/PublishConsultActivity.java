/*
 * Lets the user write a paid consultation request: its content, category, fee and closing date. It
 * checks these fields, then either saves an edit of an already public request straight to the
 * server or passes the fields on to PublishConsult2Activity. Setup runs in addListener, which
 * reads the intent extras, fills the form from them in edit mode and wires the fee watcher.
 * Categories are fetched on demand into consultTypes and shown in a dropdown popup whose rows set
 * type. Replies from the next step and from a discard-confirmation dialog come back through
 * request codes and end in opening ConsultDetailsActivity or closing this screen.
 */
package com.lanvevia.activity.publish;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevia.R;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultType;
import com.lanvevia.bean.json.SelectPersonS;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.utils.TimeUtils;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishConsultActivity extends BaseActivity {

	/**
	 * Request code for the discard-confirmation dialog; a RESULT_OK reply means the user chose to
	 * leave.
	 */
	private static final int REQUEST_BACK = 888;
	@ViewInject(R.id.sv)
	ScrollView sv;
	@ViewInject(R.id.tv_publish_consult)
	TextView tv_publish_consult;
	@ViewInject(R.id.et_consult_content)
	EditText et_consult_content;
	@ViewInject(R.id.rl_publish_consult)
	RelativeLayout rl_publish_consult;
	@ViewInject(R.id.tv_consult_type)
	TextView tv_consult_type;
	@ViewInject(R.id.et_consult_money)
	EditText et_consult_money;
	@ViewInject(R.id.tv_consult_time)
	TextView tv_consult_time;
	/**
	 * Date-only pattern, so the time part of the picked date is dropped; the formatted label text
	 * is what later gets sent as end_time.
	 */
	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd");
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			tv_consult_time.setTextColor(Color.BLACK);
			tv_consult_time.setText(mFormatter.format(date));
		}

		// Optional cancel listener
		@Override
		public void onDateTimeCancel() {
			Toast.makeText(mActivity, "记得选择时间", Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * HTML prefix that addListener puts before the three required-field labels to mark them with a
	 * coloured asterisk.
	 */
	private String resouce = "<font color='#ff8009'>* </font>";
	@ViewInject(R.id.tv_consult_fenlei)
	TextView tv_consult_fenlei;
	@ViewInject(R.id.tv_consult_stop_time)
	TextView tv_consult_stop_time;
	@ViewInject(R.id.tv_consult_zixufei)
	TextView tv_consult_zixufei;
	/**
	 * Refilled by getType each time the category popup is opened; type holds the id of the chosen
	 * ConsultType, or the id passed in edit mode.
	 */
	private List<ConsultType> consultTypes = new ArrayList<ConsultType>();
	private PopupWindow selectTyplePPP;
	private String type;
	@ViewInject(R.id.tv_explain)
	TextView tv_explain;
	@ViewInject(R.id.ll_top_bar)
	LinearLayout ll_top_bar;
	private PopupWindow ppp_ll_bg;
	/**
	 * Message 1000 shows the guide overlay; it is posted both on the first window focus and from
	 * the explanation link.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				showTwoGuide();
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Edit-mode state read from intent extras; cid and is_public stay null when not editing, and
	 * position is -1 when the caller gave none.
	 */
	private boolean update;
	private String cid;
	private String is_public;
	private int position;
	private SelectPersonS selectPerson;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.publish_consult);
	}

	@Override
	protected void initDate() {

	}

	@Override
	protected void addListener() {
		selectPerson = (SelectPersonS) getIntent().getSerializableExtra("selectPerson");
		position = getIntent().getIntExtra("position", -1);
		et_consult_money.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The range check only starts at four digits, so values of one to three digits are
				// never blocked while typing; the submit check covers those. Example: typing 5000
				// breaks the upper bound and the last digit is cut, leaving 500. That setText
				// re-enters this watcher, but at three digits the text passes through.
				if (et_consult_money.getText().toString().length() >= 4) {
					int parseInt = Integer.parseInt(et_consult_money.getText().toString());
					if (parseInt < 50 || parseInt > 4999) {
						et_consult_money.setText(et_consult_money.getText().toString().substring(0, et_consult_money.getText().toString().length() - 1));
						app.toast("咨询费必须是在 50~4999");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		tv_consult_fenlei.setText(Html.fromHtml(resouce + tv_consult_fenlei.getText().toString()));
		tv_consult_zixufei.setText(Html.fromHtml(resouce + tv_consult_zixufei.getText().toString()));
		tv_consult_stop_time.setText(Html.fromHtml(resouce + tv_consult_stop_time.getText().toString()));

		// The assignment inside the condition stores edit mode in update, which onClick and
		// checkPublishConsultContent read later.
		if (update = getIntent().getBooleanExtra("update", false)) {

			cid = getIntent().getStringExtra("cid");
			is_public = getIntent().getStringExtra("is_public");
			et_consult_content.setText(getIntent().getStringExtra("content"));
			tv_consult_type.setText(getIntent().getStringExtra("typename"));
			type = getIntent().getStringExtra("type");
			String money = getIntent().getStringExtra("advisory_fee");
			// Drops the last three characters of the stored fee, e.g. 120.00 becomes 120, so the
			// field holds a whole number the fee checks can parse.
			et_consult_money.setText(money.substring(0, money.length() - 3));
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			// end_time arrives in seconds; multiplying by 1000 gives the milliseconds
			// TimeUtils.getTime takes.
			tv_consult_time.setText(TimeUtils.getTime(Long.parseLong(getIntent().getStringExtra("end_time")) * 1000, sf));
			// A request that is already public is saved directly on submit, so the button label is
			// changed to match.
			if (is_public.equals("1")) {
				tv_publish_consult.setText("提交");
			}

		}
		tv_explain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		sv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean b = false;
				// Passes touches on the scroll view to the content field while the field can take
				// focus; returning true consumes them so the scroll view does not handle them
				// itself.
				if (et_consult_content.isFocusable()) {
					et_consult_content.onTouchEvent(event);// onEdit触屏事件
					b = true;
				}
				return b;
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The TwoShowOne setting defaults to true and is cleared before the message is posted, so
		// the guide appears automatically only while that stored flag is still unset.
		if (app.getSetting().getBoolean("TwoShowOne", true)) {
			app.getSetting().edit().putBoolean("TwoShowOne", false).commit();
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Shows a full-screen guide popup anchored at the top bar; tapping its background dismisses
	 * it.
	 */
	private void showTwoGuide() {
		View view = View.inflate(mActivity, R.layout.ppp_two_guide, null);
		LinearLayout ll_bg = (LinearLayout) view.findViewById(R.id.ll_bg);
		ppp_ll_bg = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ll_bg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ppp_ll_bg.dismiss();
			}
		});
		ppp_ll_bg.setAnimationStyle(R.style.AnimBottom);
		// 需要设置一下此参数，点击外边可消失
		ppp_ll_bg.setBackgroundDrawable(new ColorDrawable(0));
		// 设置点击窗口外边窗口消失
		ppp_ll_bg.setFocusable(true);

		ppp_ll_bg.setOutsideTouchable(true);
		ppp_ll_bg.showAtLocation(ll_top_bar, Gravity.TOP, 0, -ll_top_bar.getHeight());
	}

	@Override
	@OnClick({
			R.id.tv_back, R.id.tv_publish_consult, R.id.rl_publish_consult, R.id.rl_consult_stop_time, R.id.tv_explain
	})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			// Leaves without a prompt only when both content and fee are empty; otherwise the
			// confirmation dialog reports back under REQUEST_BACK.
			if (TextUtils.isEmpty(et_consult_content.getText().toString()) && TextUtils.isEmpty(et_consult_money.getText().toString())) {
				outFinsh();
			} else {
				startActivityForResult(new Intent(this, AlertDialog.class).putExtra("cancel", true).putExtra("msg", "发布或(修改)未完成,真的放弃吗?"), REQUEST_BACK);
			}
			break;
		case R.id.tv_publish_consult:
			checkPublishConsultContent();
			break;
		case R.id.rl_publish_consult:
			// In edit mode the category cannot change, so the popup is never opened.
			if (update) {
				app.toast("类型无法修改");
				return;
			}
			FunctionUtils.HideKeyboard(et_consult_content);
			getType();
			break;
		case R.id.rl_consult_stop_time:
			Date d = new Date();
			Calendar now = Calendar.getInstance();
			now.setTime(d);
			// The picker opens two months ahead and allows nothing before now; Calendar rolls an
			// overflowing month into the next year, e.g. November plus two gives January.
			now.set(Calendar.MONTH, now.get(Calendar.MONTH) + 2);
			new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(listener).setInitialDate(now.getTime()).setMinDate(new Date(System.currentTimeMillis())).setIndicatorColor(Color.parseColor("#ff8009")).build().show();

			break;
		case R.id.tv_explain:
			handler.sendEmptyMessage(1000);
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches categories with the stored token, rebuilds consultTypes from the JSON array and
	 * drops its first entry before showing the popup; parse failures are only logged.
	 */
	private void getType() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", "0"));
		newNetData("api/consult/type", params, new MyRequestCallBack(mActivity) {

			@Override
			public void success(String info_data) {
				try {
					JSONArray arr = new JSONArray(info_data);
					consultTypes.clear();
					for (int i = 0; i < arr.length(); i++) {
						ConsultType consultBean = JsonUtils.fromJson(arr.get(i).toString(), ConsultType.class);
						consultTypes.add(consultBean);
					}
					consultTypes.remove(0);
					showPupopWindow(consultTypes);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Builds one clickable row per category, each preceded by a divider line, plus a closing
	 * divider after the last row. getType passes consultTypes itself, so the parameter and the
	 * field have the same size.
	 */
	private void showPupopWindow(List<ConsultType> consultType) {
		View view = View.inflate(PublishConsultActivity.this, R.layout.ppp_consult_tyle, null);
		LinearLayout ll_consult_type = (LinearLayout) view.findViewById(R.id.ll_consult_type);
		selectTyplePPP = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < consultTypes.size(); i++) {
			TextView t = new TextView(mActivity);
			t.setPadding(0, 0, 0, 20);
			final ConsultType ct = consultTypes.get(i);
			t.setText(ct.name);
			t.setTextColor(Color.BLACK);
			t.setBackgroundColor(0xfff8f8f8);
			t.setPadding(DensityUtil.pid2px(mActivity, 30), DensityUtil.pid2px(mActivity, 10), 0, DensityUtil.pid2px(mActivity, 10));
			t.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			t.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tv_consult_type.setTextColor(Color.BLACK);
					tv_consult_type.setText(ct.name);
					// type keeps the category id that is sent to the server, while the label shows
					// the category name.
					type = ct.id;
					selectTyplePPP.dismiss();
				}
			});

			View line = new View(mActivity);
			line.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
			line.setBackgroundColor(0xffd7d7d7);

			ll_consult_type.addView(line);
			ll_consult_type.addView(t);
			if (i == consultType.size() - 1) {
				View lastLine = new View(mActivity);
				lastLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
				lastLine.setBackgroundColor(0xffd7d7d7);
				ll_consult_type.addView(lastLine);
			}

		}
		selectTyplePPP.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Resets the activity window to full opacity when the popup closes.
				LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);

			}
		});
		selectTyplePPP.setFocusable(true);
		ColorDrawable cd = new ColorDrawable(0x00000000);
		selectTyplePPP.setBackgroundDrawable(cd);
		selectTyplePPP.setOutsideTouchable(true);
		selectTyplePPP.showAsDropDown(rl_publish_consult);
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure with a toast. The order is:
	 * content present and at least 10 characters, a category chosen, a fee given and within 50 to
	 * 4999, and a closing date chosen. A label still showing its placeholder text means nothing
	 * was picked.
	 */
	private void checkPublishConsultContent() {
		if (TextUtils.isEmpty(et_consult_content.getText().toString())) {
			app.toast("咨询内容不能为空");
		} else if (!(et_consult_content.getText().toString().length() >= 10)) {
			app.toast("内容必须大于10个字符");
		} else if (tv_consult_type.getText().toString().equals("请选择分类")) {
			app.toast("请选择分类");
		} else if (et_consult_money.getText().toString().equals("")) {
			app.toast("请输入咨询费");
		} else {
			try {
				// Non-numeric input lands in the catch; short values such as 30, which the typing
				// watcher lets through, are stopped by the range test.
				int parseInt = Integer.parseInt(et_consult_money.getText().toString());
				if (parseInt < 50 || parseInt > 4999) {
					app.toast("咨询费必须是在 50~4999");
					return;
				}
			} catch (Exception e) {
				app.toast("咨询费必须是数字");
				return;
			}
			if (tv_consult_time.getText().toString().equals("请选择时间")) {
				app.toast("请选择时间");
			} else {
				// Only an edit of a public request is saved here; new requests and unpublished
				// edits go through PublishConsult2Activity.
				if (update) {
					if (is_public.equals("1")) {
						RequestParams params = new RequestParams();
						params.addBodyParameter("token", app.getSetting().getString("token", ""));
						// The edited request's cid is sent under the name aid.
						params.addBodyParameter("aid", cid);
						params.addBodyParameter("content", et_consult_content.getText().toString());
						params.addBodyParameter("type", type);
						params.addBodyParameter("advisory_fee", et_consult_money.getText().toString());
						params.addBodyParameter("end_time", tv_consult_time.getText().toString());
						newNetData("Api/article/update", params, new MyRequestCallBack(mActivity) {

							@Override
							public void success(String info_data) {
								app.toast("修改成功");
								try {
									JSONObject jsonObject = new JSONObject(info_data);
									Intent intent = new Intent(mActivity, ConsultDetailsActivity.class);
									intent.putExtra("cid", jsonObject.getString("cid"));
									if (position != -1) {
										intent.putExtra("position", position);
									}
									// Started from HomeActivity's static instance with request
									// code 2 so the result returns there; this screen then closes.
									HomeActivity.mHomeActivity.startActivityForResult(intent, 2);
									finish();
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});

					} else {
						goPublishConsult2();
					}
				} else {
					goPublishConsult2();
				}

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 results come from PublishConsult2Activity. Its update extra picks the toast, and
		// its cid opens the details page through HomeActivity. outFinsh still runs afterwards,
		// including when data is null.
		if (requestCode == REQUEST_BACK && resultCode == RESULT_OK) {
			outFinsh();
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			if (data != null) {
				if (data.getBooleanExtra("update", false)) {
					app.toast("修改成功");
				} else {
					app.toast("发布成功");
				}
				Intent intent = new Intent(mActivity, ConsultDetailsActivity.class);
				intent.putExtra("cid", data.getStringExtra("cid"));
				if (position != -1) {
					intent.putExtra("position", position);
				}
				HomeActivity.mHomeActivity.startActivityForResult(intent, 2);
				finish();
			}
			outFinsh();
		}
	}

	/**
	 * Hands all form values to the second step under request code 2; selectPerson is forwarded
	 * only when the caller gave one, and cid is null for a new request.
	 */
	private void goPublishConsult2() {
		Intent intent = new Intent(mActivity, PublishConsult2Activity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("content", et_consult_content.getText().toString());
		intent.putExtra("advisory_fee", et_consult_money.getText().toString());
		intent.putExtra("end_time", tv_consult_time.getText().toString());
		intent.putExtra("type", type);
		if (selectPerson != null) {
			intent.putExtra("selectPerson", selectPerson);
		}
		inStartActivity(intent, 2);
	}

	@Override
	public void onBackPressed() {
		// Same rule as the back button in onClick: leave at once only when content and fee are
		// both empty.
		if (TextUtils.isEmpty(et_consult_content.getText().toString()) && TextUtils.isEmpty(et_consult_money.getText().toString())) {
			super.onBackPressed();
		} else {
			startActivityForResult(new Intent(this, AlertDialog.class).putExtra("cancel", true).putExtra("msg", "发布或(修改)未完成,真的放弃吗?"), REQUEST_BACK);
		}

	}
}

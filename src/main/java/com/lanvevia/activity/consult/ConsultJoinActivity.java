/*
 * Lists the users who applied to a consultation and lets its owner pick one as the taker.
 * addListener reads the consultBean extra, fetches the applicants from api/consult/applylist and
 * hands them to ConsultJoinAdapter, whose rows open the applicant's space, dial the phone and mark
 * one row as selected, keeping it in resultBean. Confirming with tv_ok opens a confirmation screen
 * under request code 999; on approval the choice is posted to api/consult/select and
 * ConsultSelectJoinActivity is started through inStartActivity with code 2, whose RESULT_OK is
 * passed back before this screen closes. Selection state lives in the beans' isselected flags,
 * which the adapter and the activity share.
 */
package com.lanvevia.activity.consult;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.ConsultJoinBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsultJoinActivity extends BaseActivity {

	@ViewInject(R.id.lv_consult_join_list)
	ListView lv_consult_join_list;

	@ViewInject(R.id.tv_ok)
	TextView tv_ok;

	@ViewInject(R.id.tv_conut)
	TextView tv_conut;

	/**
	 * The adapter is built on this same list, and its click handler clears flags here by row
	 * index, so the two must stay the same list.
	 */
	private List<ConsultJoinBean> joinBeans = new ArrayList<ConsultJoinBean>();

	private ConsultJoinAdapter mConsultJoinAdapter;

	/**
	 * The chosen applicant: set when a row is tapped or when getView draws a row already flagged
	 * isselected, and null until one of these happens, which the tv_ok handler checks.
	 */
	private ConsultJoinBean resultBean;

	private String subject;
	private String cid;
	/**
	 * Copied from the "position" extra (-1 if absent) and only forwarded to
	 * ConsultSelectJoinActivity.
	 */
	private int position;
	private ConsultBean consultBean;
	/**
	 * Set to true when the fetched list already holds a row flagged isselected; getView then
	 * leaves the check boxes without listeners.
	 */
	private boolean isNotSelect;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.consult_join_list);

		position = getIntent().getIntExtra("position", -1);

	}

	@Override
	protected void addListener() {
		super.addListener();

		consultBean = (ConsultBean) getIntent().getSerializableExtra(
				"consultBean");

		// Without the bean there is no cid to query, so the screen closes with a toast before any
		// request is made.
		if (consultBean == null) {
			app.toast("传递参数错误");
			finish();
			return;
		}

		subject = consultBean.subject;

		cid = consultBean.cid;

		RequestParams params = new RequestParams();
		params.addBodyParameter("token",
				app.getSetting().getString("token", ""));
		params.addBodyParameter("cid", cid);

		newNetData("api/consult/applylist", params, new MyRequestCallBack(
				mActivity) {

			@Override
			public void success(String info_data) {

				try {

					JSONArray jsonArray = new JSONArray(info_data);

					// Each array element is turned back into a JSON string and mapped onto
					// ConsultJoinBean; a JSONException lands in the catch, so no adapter or count
					// is set.
					for (int i = 0; i < jsonArray.length(); i++) {
						ConsultJoinBean cjb = JsonUtils.fromJson(
								jsonArray.get(i).toString(),
								ConsultJoinBean.class);
						joinBeans.add(cjb);
					}

					mConsultJoinAdapter = new ConsultJoinAdapter(mActivity,
							joinBeans);
					lv_consult_join_list.setAdapter(mConsultJoinAdapter);

					// Any applicant already selected hides the confirm button (INVISIBLE keeps its
					// layout space) and locks the selection.
					for (int i = 0; i < joinBeans.size(); i++) {
						if (joinBeans.get(i).isselected) {
							tv_ok.setVisibility(View.INVISIBLE);
							isNotSelect = true;
						}
					}

					// For example, 3 applicants give "共计 3 人" with the 3 in orange, rendered
					// through Html.fromHtml.
					String source = "共计 " + "<font color='#ff8009'>"
							+ joinBeans.size() + "</font>　人";
					tv_conut.setText(Html.fromHtml(source));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void initDate() {

	}

	@Override
	@OnClick({R.id.iv_back, R.id.tv_ok})
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
			
		case R.id.tv_ok:
			// Tapping confirm before any row is selected only shows a toast and opens nothing.
			if (resultBean == null) {
				app.toast("请指定接单人");
				break;
			}
			// The message names the chosen user and the consultation subject; the answer arrives
			// in onActivityResult under code 999.
			startActivityForResult(new Intent(ConsultJoinActivity.this,
					AlertDialog.class)
					.putExtra(
							"msg",
							"您选择了"
									+ "\""
									+ resultBean.username
									+ "\""
									+ "作为"
									+ "\""
									+ subject
									+ "\""
									+ "的最终接单人。现在去托管咨询费吧!")
					.putExtra("cancle", "取消").putExtra("btn_ok", "确定"), 999);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 2 is the request passed with ConsultSelectJoinActivity; its success closes this
		// screen as well and hands RESULT_OK to the caller.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			outFinsh();
		}
		if (requestCode == 999 && resultCode == RESULT_OK) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("token",
					app.getSetting().getString("token", ""));
			params.addBodyParameter("cid", consultBean.cid);
			// resultBean is non-null here because the dialog is only opened after the null check
			// in onClick.
			params.addBodyParameter("suid", resultBean.uid);

			newNetData("api/consult/select", params, new MyRequestCallBack(
					mActivity) {

				@Override
				public void success(String info_data) {
					Intent selectJoin = new Intent(mActivity,
							ConsultSelectJoinActivity.class);
					selectJoin.putExtra("position", position);
					selectJoin.putExtra("consultBean", consultBean);
					selectJoin.putExtra("resultBean", resultBean);
					inStartActivity(selectJoin, 2);
					// Setting isselect_me makes later getView calls attach the "cannot change"
					// toast to the check boxes instead of the selecting listener.
					consultBean.isselect_me = true;
				}
			});
		}

	}

	private class ConsultJoinAdapter extends LVBaseAdapter<ConsultJoinBean> {

		public ConsultJoinAdapter(Context context,
				List<ConsultJoinBean> datalist) {
			super(context, datalist);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// Recycled rows keep their child views and are rebound below with the bean at this
			// position.
			if (view == null) {
				view = View.inflate(mActivity,
						R.layout.item_consult_join_list, null);
			}

			ImageView iv_check = (ImageView) view.findViewById(R.id.iv_check);
			CircleImageView civ_consult_header = (CircleImageView) view
					.findViewById(R.id.civ_consult_header);
			ImageView iv_is_v = (ImageView) view.findViewById(R.id.iv_is_v);
			TextView tv_join_nikename = (TextView) view
					.findViewById(R.id.tv_join_nikename);
			ImageView iv_join_nan_nv = (ImageView) view
					.findViewById(R.id.iv_join_nan_nv);
			TextView tv_join_profession = (TextView) view
					.findViewById(R.id.tv_join_profession);
			TextView tv_join_location = (TextView) view
					.findViewById(R.id.tv_join_location);
			TextView tv_join_phone = (TextView) view
					.findViewById(R.id.tv_join_phone);

			final ConsultJoinBean consultJoinBean = list.get(position);

			// Drawing a selected row also sets resultBean, so a selection that came from the
			// server is ready for tv_ok without a tap.
			if (consultJoinBean.isselected) {
				resultBean = consultJoinBean;
				iv_check.setImageResource(R.drawable.gou_ye);
			} else {
				iv_check.setImageResource(R.drawable.gou_no);
			}

			civ_consult_header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", consultJoinBean.uid);
					startActivity(intent);
				}
			});

			tv_join_nikename.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", consultJoinBean.uid);
					startActivity(intent);
				}
			});

			// Rows without an avatar URL show the placeholder. The "-avatar" suffix is added to
			// the stored URL.
			if (!TextUtils.isEmpty(consultJoinBean.avatar_img))
				app.getImageLoader().displayImage(
						consultJoinBean.avatar_img + "-avatar",
						civ_consult_header);
			else
				civ_consult_header.setImageResource(R.drawable.placeholder);

			// A level of "0" hides the badge; any other value shows it.
			if (consultJoinBean.m_level.equals("0")) {
				iv_is_v.setVisibility(View.GONE);
			} else {
				iv_is_v.setVisibility(View.VISIBLE);
			}

			tv_join_nikename.setText(consultJoinBean.username);

			// A gender of "0" shows the female icon; any other value shows the male icon.
			if (consultJoinBean.gender.equals("0")) {
				iv_join_nan_nv.setImageResource(R.drawable.icon_nv);
			} else {
				iv_join_nan_nv.setImageResource(R.drawable.icon_nan);
			}
			tv_join_profession.setText(consultJoinBean.profession);
			tv_join_location.setText(consultJoinBean.inprovince);

			String source = "联系电话　" + "<font color='#ff8009'>"
					+ consultJoinBean.telephone + "</font>";
			tv_join_phone.setText(Html.fromHtml(source));

			tv_join_phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						// The number goes through Long.parseLong, so any non-digit text shows a
						// toast instead of dialling; the number dialled keeps its leading zeros.
						long parseLong = Long.parseLong(consultJoinBean.telephone);
						Uri uri = Uri.parse("tel:" + consultJoinBean.telephone);
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(intent);
					} catch (Exception e) {
						app.toast("参数错误");
					}

				}
			});

			// Once a taker has been chosen, the check boxes stay inactive
			if (isNotSelect) {
				return view;
			}
			// The listener chosen here depends on isselect_me at the time the row is drawn, so it
			// changes only after a redraw.
			if (!consultBean.isselect_me) {
				iv_check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// Single selection: the tapped row becomes resultBean and every other row
						// is cleared, e.g. tapping row 2 of 4 clears rows 0, 1 and 3;
						// notifyDataSetChanged then redraws the ticks.
						resultBean = consultJoinBean;
						consultJoinBean.isselected = true;
						for (int i = 0; i < joinBeans.size(); i++) {
							// This position is getView's row index, which shadows the activity
							// field of the same name.
							if (i != position) {
								joinBeans.get(i).isselected = false;
							}
						}
						mConsultJoinAdapter.notifyDataSetChanged();
					}
				});
			} else {
				iv_check.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						app.toast("您已经选择了接单人,无法更改了");
						mConsultJoinAdapter.notifyDataSetChanged();
					}
				});
			}

			return view;
		}

	}
}

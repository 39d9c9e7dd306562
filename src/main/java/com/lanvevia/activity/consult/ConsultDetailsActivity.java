/*
 * Shows one consultation's details and lets the viewer act on it, depending on its status and on
 * whether they own it. addListener takes the consultation id from an opening link, a cid extra or
 * a serialized ConsultBean. Each api/consult/view response, whether from addListener, initDate or
 * the paySucceed broadcast, replaces consultBean and reruns processData, which binds the views and
 * reattaches the click handlers. Those handlers branch on status, is_me, isselect_me and can_apply
 * to open join, edit, pay or chat screens, send applications, reports and favourites, or dial.
 * consultBean, cid and position are shared by all of them, and on back the position and current
 * bean go back to the caller.
 */
package com.lanvevia.activity.consult;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.msg.hx.activity.ChatActivity;
import com.lanvevia.activity.publish.PublishConsultActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.utils.ShareUtils;
import com.lanvevia.utils.TimeUtils;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;

/**
 * 咨询详情
 */
public class ConsultDetailsActivity extends BaseActivity {

	/**
	 * Currently bound bean. Each successful api/consult/view response replaces it outright, and
	 * showApply and shoucang change its fields in place.
	 */
	ConsultBean consultBean;
	/**
	 * Id sent by every refetch. initDate and mPayUpdate read it, so addListener has to set it
	 * before their requests go out.
	 */
	private String cid;
	/**
	 * List row index from the intent, or -1 when the extra is missing. -1 stops setResultValue on
	 * the way out; any other value is passed on to the join, edit and pay screens.
	 */
	private int position;

	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.sl_consult_details)
	ScrollView sl_consult_details;

	@ViewInject(R.id.rl_two_moeny_bg)
	RelativeLayout rl_two_moeny_bg;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_two_money)
	TextView tv_two_money;
	@ViewInject(R.id.civ_two_header)
	CircleImageView civ_header;
	@ViewInject(R.id.iv_two_is_v)
	ImageView iv_is_v;
	@ViewInject(R.id.tv_two_nikename)
	TextView tv_nikename;
	@ViewInject(R.id.tv_consult_details_content)
	TextView tv_content;
	@ViewInject(R.id.tv_order_start)
	TextView tv_order_start;
	@ViewInject(R.id.tv_order_end)
	TextView tv_order_end;
	@ViewInject(R.id.iv_right)
	ImageView iv_right;
	@ViewInject(R.id.tv_type)
	TextView tv_type;
	@ViewInject(R.id.tv_heat_count)
	TextView tv_heat_count;
	@ViewInject(R.id.tv_consult_details_join)
	TextView tv_join;
	@ViewInject(R.id.tv_consult_details_yinjian)
	TextView tv_yinjian;
	@ViewInject(R.id.tv_consult_details_sixin)
	TextView tv_sixin;
	@ViewInject(R.id.tv_consult_details_shoucang)
	TextView tv_shoucang;
	@ViewInject(R.id.tv_mobile)
	TextView tv_mobile;

	/**
	 * These are kept in fields so that later callbacks (postBlack's success, the apply success)
	 * can dismiss them. Each showMore or showApply call overwrites them.
	 */
	private PopupWindow pppMore;
	private PopupWindow pppBlack;
	private AlertDialog dialog;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.two_consult_details);
	}

	@Override
	protected void addListener() {

		// rl_content is hidden only at the end of processData, so the animation shows until the
		// first successful bind.
		startAnimation(iv_load_image);

		position = this.getIntent().getIntExtra("position", -1);
		sl_consult_details.smoothScrollTo(0, 0);

		// An opening link takes priority over the extras. Its cid query parameter drives the fetch
		// and the method returns, so the extras below are never read.
		Uri data = this.getIntent().getData(); // 接收打开App的链接
		if (data != null) {
			cid = data.getQueryParameter("cid");

			RequestParams params = new RequestParams();
			params.addBodyParameter("token",
					app.getSetting().getString("token", ""));
			params.addBodyParameter("cid", cid);
			newNetData("api/consult/view", params, new MyRequestCallBack(
					mActivity, false, true) {
				@Override
				public void success(String info_data) {
					consultBean = JsonUtils.fromJson(info_data,
							ConsultBean.class);
					processData();
				}

				@Override
				public void error(String msg) {
					// A failed load on this path closes the screen, because nothing has been shown
					// yet.
					app.toast(msg);
					finish();
				}
			});
			return;
		}

		// Second source is a plain cid extra, fetched the same way. Only when it is null or empty
		// is a whole ConsultBean extra expected.
		cid = getIntent().getStringExtra("cid");
		if (!TextUtils.isEmpty(cid)) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("token",
					app.getSetting().getString("token", ""));
			params.addBodyParameter("cid", cid);
			newNetData("api/consult/view", params, new MyRequestCallBack(
					mActivity, false, true) {
				@Override
				public void success(String info_data) {
					consultBean = JsonUtils.fromJson(info_data,
							ConsultBean.class);
					processData();
				}

				@Override
				public void error(String msg) {
					app.toast(msg);
					finish();
				}
			});
		} else {
			// 列表进详情
			consultBean = (ConsultBean) getIntent().getSerializableExtra(
					"consultBean");
			// Neither a link, an id nor a bean was given, so the screen closes at once.
			if (consultBean == null) {
				app.toast("咨询参数异常");
				outFinsh();
				return;
			}
			// cid is copied so that initDate and the pay receiver can refetch this item. The bean
			// from the list is shown at once and later replaced by the server copy.
			cid = consultBean.cid;
			processData();
		}

		MLog.e("列表进详情" + consultBean);

	}

	@Override
	protected void initDate() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("paySucceed");
		// onDestroy unregisters this receiver, and unregisterReceiver throws if the registration
		// here never ran.
		registerReceiver(mPayUpdate, intentFilter);
		MLog.e(cid);

		// Fetches again with the cid set by addListener, even when addListener has already
		// fetched, so processData can run twice on open. Errors are ignored here and leave the
		// current display as it is.
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("cid", cid);
		newNetData("api/consult/view", params, new MyRequestCallBack(mActivity,
				false, true) {
			@Override
			public void success(String info_data) {
				consultBean = JsonUtils.fromJson(info_data, ConsultBean.class);
				processData();
			}

			@Override
			public void error(String msg) {
			}
		});
	}

	/**
	 * Binds consultBean to every view and reinstalls every click listener, so it can rerun after
	 * any refresh. It calls methods directly on advisory_fee, status, m_level, can_apply,
	 * telephone, dateline and city, so a null in any of these throws.
	 */
	private void processData() {

		// Drops the last three characters of advisory_fee and parses the rest as an int. For
		// example "1500.00" becomes "1500", then 1500, which falls in the <= 1999 band. A fee
		// shorter than three characters, or one whose remainder is not numeric, throws.
		int money = Integer.parseInt(consultBean.advisory_fee.substring(0,
				consultBean.advisory_fee.length() - 3));
		// Bands are checked upward, so each colour covers the range above the previous bound.
		// Anything over 3999 takes the last colour, and a negative fee takes the first.
		if (money <= 499) {
			rl_two_moeny_bg.setBackgroundColor(Color.parseColor("#00aff0"));
		} else if (money <= 999) {
			rl_two_moeny_bg.setBackgroundColor(Color.parseColor("#3abeaf"));
		} else if (money <= 1999) {
			rl_two_moeny_bg.setBackgroundColor(Color.parseColor("#56b91f"));
		} else if (money <= 2999) {
			rl_two_moeny_bg.setBackgroundColor(Color.parseColor("#ffd101"));
		} else if (money <= 3999) {
			rl_two_moeny_bg.setBackgroundColor(Color.parseColor("#f48221"));
		} else {
			rl_two_moeny_bg.setBackgroundColor(Color.parseColor("#dc4301"));
		}
		tv_title.setText(consultBean.subject);
		tv_two_money.setText(consultBean.advisory_fee);
		tv_nikename.setText(consultBean.author);
		if (!TextUtils.isEmpty(consultBean.avatar_img)) {
			// The "-avatar" suffix is added to the stored image URL before loading.
			app.getImageLoader().displayImage(consultBean.avatar_img + "-avatar",
					civ_header);
		}
		// Both the header and the nickname open the author's space, and only for a logged-in
		// viewer.
		civ_header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLogin()) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", consultBean.uid);
					inActivity(intent, false);
				}
			}
		});
		tv_nikename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isLogin()) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", consultBean.uid);
					inActivity(intent, false);
				}
			}
		});

		if (consultBean.m_level.equals("1")) {
			iv_is_v.setVisibility(View.VISIBLE);
		} else {
			iv_is_v.setVisibility(View.GONE);
		}
		tv_content.setText(consultBean.content);
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");

		// dateline holds seconds; multiplying by 1000 gives the milliseconds TimeUtils takes, for
		// example 86400 becomes 86400000.
		String timeStart = TimeUtils.getTime(
				Long.parseLong(consultBean.dateline) * 1000L, sf);
		@SuppressWarnings("unused")
		String timeStart2 = TimeUtils.getTime(
				Long.parseLong(consultBean.dateline) * 1000L, sf);

		// Location suffix: nothing when city is "未知"; " -- city" when city already contains
		// province; otherwise province, " -- " and city, joined to the date with no space.
		tv_order_start
				.setText(timeStart
						+ ("未知".equals(consultBean.city) ? "" : (consultBean.city
								.contains(consultBean.province) ? " -- "
								+ consultBean.city : consultBean.province
								+ " -- " + consultBean.city)));

		String resouceHeat = "关注度 <font color='#ff8009'>"
				+ consultBean.viewnum + "</font>";
		tv_heat_count.setText(Html.fromHtml(resouceHeat));
		tv_order_end.setText(consultBean.end_time_zh);
		String resouceType = "类别　<font color='#000000'>"
				+ consultBean.typename + "</font>";
		tv_type.setText(Html.fromHtml(resouceType));

		// Texts and colours depend on status ("1" to "4"; any other value, including "-1", takes
		// the last branch) and on whether the viewer owns the item or was picked. Several
		// non-owner branches set tv_sixin's text but not its colour, so it keeps the colour from
		// an earlier pass or from the layout.
		if (consultBean.status.equals("1")) { // 待接单
			if (consultBean.is_me) {
				tv_join.setTextColor(getResources().getColor(R.color.zhuti));
				tv_join.setText(consultBean.applynumber + "人接单");
				tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
				tv_yinjian.setText(consultBean.recommendnumber + "人引荐");

				tv_sixin.setText("修改");
				// can_edit only changes the colour here; the tv_sixin click handler decides
				// whether editing opens.
				if(consultBean.can_edit){
					tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
				}
				else{
					tv_sixin.setTextColor(Color.parseColor("#9fa0a0"));
				}
			} else {
				if (consultBean.can_apply.equals("1")) {
					tv_join.setTextColor(getResources().getColor(R.color.zhuti));
					tv_join.setText("我来接单");
				} else {
					tv_join.setTextColor(Color.parseColor("#9fa0a0"));
					tv_join.setText("我来接单");
				}

				tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
				tv_yinjian.setText("我来引荐");
				tv_sixin.setText("私信");
			}
		} else if (consultBean.status.equals("2")) { // 已申请 待托管
			if (consultBean.is_me) {
				tv_join.setTextColor(getResources().getColor(R.color.zhuti));
				tv_join.setText(consultBean.applynumber + "人接单");
				tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
				tv_yinjian.setText(consultBean.recommendnumber + "人引荐");

				tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
				tv_sixin.setText("去托管");
			} else {
				if (consultBean.isselect_me) {
					tv_join.setTextColor(Color.parseColor("#000000"));
					tv_join.setText("未托管");
					tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
					tv_yinjian.setText("我来引荐");
					tv_sixin.setText("私信");
				} else {
					tv_join.setTextColor(Color.parseColor("#9fa0a0"));
					tv_join.setText("我来接单");
					tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
					tv_yinjian.setText("我来引荐");
					tv_sixin.setText("私信");
				}
			}
		} else if (consultBean.status.equals("3")) { // 已托管
			if (consultBean.is_me) {
				tv_join.setTextColor(getResources().getColor(R.color.zhuti));
				tv_join.setText("已接单");
				tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
				tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
				tv_sixin.setTextColor(Color.parseColor("#000000"));
				tv_sixin.setText("已托管");
			} else {
				if (consultBean.isselect_me) {
					tv_join.setTextColor(Color.parseColor("#000000"));
					tv_join.setText("已托管");
					tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
					tv_yinjian.setText("我来引荐");
					tv_sixin.setText("私信");
				} else {
					tv_join.setTextColor(Color.parseColor("#9fa0a0"));
					tv_join.setText("我来接单");
					tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
					tv_yinjian.setText("我来引荐");
					tv_sixin.setText("私信");
				}
			}
		} else if (consultBean.status.equals("4")) { // 已完成
			if (consultBean.is_me) {
				tv_join.setTextColor(getResources().getColor(R.color.zhuti));
				tv_join.setText(consultBean.applynumber + "人接单");
				tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
				tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
				tv_sixin.setTextColor(Color.parseColor("#9fa0a0"));
				tv_sixin.setText("已完成");
			} else {
				if (consultBean.isselect_me) {
					tv_join.setTextColor(Color.parseColor("#000000"));
					tv_join.setText("已完成");
					tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
					tv_yinjian.setText("我来引荐");
					tv_sixin.setText("私信");
				} else {
					tv_join.setTextColor(Color.parseColor("#9fa0a0"));
					tv_join.setText("已完成");
					tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
					tv_yinjian.setText("我来引荐");
					tv_sixin.setText("私信");
				}
			}
		} else { // 过期
			if (consultBean.is_me) {
				tv_join.setTextColor(Color.parseColor("#9fa0a0"));
				tv_join.setText(consultBean.applynumber + "人接单");
				tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
				tv_yinjian.setText(consultBean.recommendnumber + "人引荐");

				tv_sixin.setText("修改");
				if(consultBean.can_edit){
					tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
					// Only this branch sets a text size. The same view is reused across reruns, so
					// the size stays for later passes.
					tv_sixin.setTextSize(14);
				}
				else{
					tv_sixin.setTextColor(Color.parseColor("#9fa0a0"));
				}
			} else {
				tv_join.setTextColor(Color.parseColor("#9fa0a0"));
				tv_join.setText("我来接单");
				tv_yinjian.setTextColor(Color.parseColor("#9fa0a0"));
				tv_yinjian.setText("我来引荐");
				tv_sixin.setText("私信");
			}
		}

		// Owners always see the full number.
		if (consultBean.is_me) {
			String resouceMobile = "电话　<font color='#000000'>"
					+ consultBean.telephone + "</font>";
			tv_mobile.setText(Html.fromHtml(resouceMobile));
		} else {
			// A non-owner sees the full number, with the taker-only note, only when they were
			// picked on a status 2–4 item they can no longer apply to. Every other case shows the
			// first seven characters plus "****", for example 12345678901 becomes 1234567****. A
			// telephone shorter than seven characters throws in substring.
			if (consultBean.can_apply.equals("0")
					&& (consultBean.status.equals("2")
							|| consultBean.status.equals("3") || consultBean.status
								.equals("4"))) {
				if (consultBean.isselect_me) {
					String resouceMobile = "电话　<font color='#000000'>"
							+ consultBean.telephone + "</font>(接单人可见)";
					tv_mobile.setText(Html.fromHtml(resouceMobile));
				} else {
					String resouceMobile = "电话　<font color='#000000'>"
							+ consultBean.telephone.substring(0, 7)
							+ "****</font> (接单人可见)";
					tv_mobile.setText(Html.fromHtml(resouceMobile));
				}
			} else {
				String resouceMobile = "电话　<font color='#000000'>"
						+ consultBean.telephone.substring(0, 7)
						+ "****</font> (接单人可见)";
				tv_mobile.setText(Html.fromHtml(resouceMobile));
			}
		}

		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("aid", consultBean.cid);
		newNetData("api/article/view", params, new MyRequestCallBack(mActivity,
				false, true) {
			@Override
			public void success(String info_data) {
			}
		});

		// Favourited items use #9fa0a0 and others use huihei; shoucang switches between the same
		// two colours when it toggles.
		if (consultBean.isFavorite) {
			tv_shoucang.setTextColor(Color.parseColor("#9fa0a0"));
		} else {
			tv_shoucang.setTextColor(getResources().getColor(R.color.huihei));
		}

		// Owners on status 1–4 open ConsultJoinActivity with the bean and position; an owner at
		// "-1" only gets the expiry toast. Non-owners can act only on status "1" when not picked:
		// can_apply "1" opens the apply dialog for a logged-in user, and any other value shows the
		// already-applied toast.
		tv_join.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (consultBean.is_me) { // 我的申请

					if (consultBean.status.equals("-1")) { // 过期讨论
						app.toast("咨询已过期,去看看其他的咨询吧");
					}
					if (consultBean.status.equals("1") || // 未申请用户
							consultBean.status.equals("2") || // 已申请未托管 用户
							consultBean.status.equals("3") || // 已托管 用户
							consultBean.status.equals("4")) { // 已完成 用户

						Intent intent2 = new Intent(mActivity,
								ConsultJoinActivity.class);
						intent2.putExtra("position", position);
						intent2.putExtra("consultBean", consultBean);
						inActivity(intent2, false);
					}
				}

				else {
					// 没申请没选
					if (!consultBean.isselect_me && // 未被托管
							consultBean.status.equals("1")) { // 未申请
						if (consultBean.can_apply.equals("1")) {
							if (isLogin()) {
								showApply();
							}
						} else {
							app.toast("您已申请过了");
						}
					}
				}

			}
		});

		// Only a logged-in non-owner on status "1" can share. Content of 31 characters or more is
		// cut to its first 31 plus "...", so 40 characters become 31 plus "..."; shorter content
		// is sent unchanged along with cid and a fixed message.
		tv_yinjian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 我的申请 没有 引荐按钮
				if (!consultBean.is_me) {
					// 只有待接单时可引荐
					if (!consultBean.status.equals("1")) {
					} else {
						if (isLogin())
							ShareUtils.showShare(mActivity, true,
									"有人付费找人办事，你的朋友认为你有能力来接单，你接吗?",
									consultBean.cid,
									consultBean.content.length() < 31 ? consultBean.content
											: consultBean.content.substring(0,
													31)
													+ "...",
									"http://www.share-site.example/index/payView?cid=");
					}
				}
			}
		});

		// Owner on status "1": opens the edit screen with the current fields and position when
		// can_edit is set. Owner on status "2": opens the pay screen. Owners on other statuses get
		// nothing. A logged-in non-owner opens a chat addressed by easemob_user, author and uid.
		tv_sixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (consultBean.is_me) { // 我的申请
					if (consultBean.status.equals("1")) {
						if(consultBean.can_edit){
							Intent updateConsult = new Intent(mActivity,PublishConsultActivity.class);
							updateConsult.putExtra("update", true);
							updateConsult.putExtra("cid", consultBean.cid);
							updateConsult.putExtra("is_public", consultBean.is_public);
							updateConsult.putExtra("content", consultBean.content);
							updateConsult.putExtra("type", consultBean.type);
							updateConsult.putExtra("typename", consultBean.typename);
							updateConsult.putExtra("advisory_fee", consultBean.advisory_fee);
							updateConsult.putExtra("end_time", consultBean.end_time);
							updateConsult.putExtra("position", position);
							inActivity(updateConsult, true);
						}
						else{
							// When editing is not allowed, the button restyles itself and replaces
							// its own listener with one that only toasts. processData puts the
							// full listener back on its next run.
							tv_sixin.setBackgroundResource(R.drawable.one_fragment_huikuang);
							tv_sixin.setTextColor(getResources().getColor(R.color.huihei));
							tv_sixin.setText("无法修改");
							tv_sixin.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									app.toast("无法修改");
								}
							});
						}
					} else if (consultBean.status.equals("2")) { // 去托管
						if (isLogin()) {
							Intent intent = new Intent(mActivity,
									ConsultPayActivity.class);
							intent.putExtra("cid", consultBean.cid);
							intent.putExtra("position", position);
							startActivity(intent);
						}
					}
				}

				else {
					if (isLogin()) {
						Intent intent = new Intent(mActivity,
								ChatActivity.class);
						intent.putExtra("userId",
								consultBean.easemob_user);
						intent.putExtra("username",
								consultBean.author);
						intent.putExtra("toOther",
								consultBean.uid);
						startActivity(intent);
					}
				}
			}
		});

		// Hidden only after everything above is bound, so a throw earlier in this method leaves
		// rl_content showing.
		rl_content.setVisibility(View.GONE);
	}

	@OnClick({ R.id.iv_back, R.id.iv_right, R.id.tv_mobile,
			R.id.tv_consult_details_shoucang })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// -1 means the screen was not opened from a list row, so no result is set.
			if (position != -1) {
				setResultValue();
			}

			outFinsh();
			break;
		case R.id.iv_right:
			if (isLogin()) {
				showMore();
			}
			break;
		case R.id.tv_mobile:
			String s = tv_mobile.getText().toString().substring(3, 14);
			long phone;
			try {
				// The parsed value only checks that the 11 characters are digits; the dial URI
				// uses the string itself.
				phone = Long.parseLong(s);

				Uri uri = Uri.parse("tel:" + s);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			} catch (Exception e) {
				app.toast("被选定后可拨打号码");
			}

			break;
		case R.id.tv_consult_details_shoucang: // 收藏
			if (isLogin()) {
				shoucang(consultBean.cid, tv_shoucang);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Opens a drop-down under iv_right. Its report entry closes it and opens a second, full-width
	 * drop-down under tv_title with three reasons; tapping a reason sends that reason's own text
	 * to postBlack.
	 */
	private void showMore() {
		View view = View.inflate(mActivity, R.layout.ppp_consult_details, null);

		TextView tv_report = (TextView) view
				.findViewById(R.id.tv_consult_report);
		tv_report.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsultDetailsActivity.this.pppMore.dismiss();
				View black = View.inflate(mActivity,
						R.layout.ppp_select_black, null);

				final TextView tv_1 = (TextView) black.findViewById(R.id.tv_1);
				final TextView tv_2 = (TextView) black.findViewById(R.id.tv_2);
				final TextView tv_3 = (TextView) black.findViewById(R.id.tv_3);

				pppBlack = new PopupWindow(black, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				tv_1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						postBlack(tv_1.getText().toString());
					}
				});
				tv_2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						postBlack(tv_2.getText().toString());
					}
				});
				tv_3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						postBlack(tv_3.getText().toString());
					}
				});

				pppBlack.setFocusable(true);
				// A transparent background together with focus and outside-touch lets a tap
				// outside, or back, close the popup; older platform versions need a background for
				// that.
				pppBlack.setBackgroundDrawable(new ColorDrawable(0));
				pppBlack.setOutsideTouchable(true);
				pppBlack.showAsDropDown(tv_title);
			}
		});

		pppMore = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pppMore.setFocusable(true);
		pppMore.setBackgroundDrawable(new ColorDrawable(0));
		pppMore.setOutsideTouchable(true);
		pppMore.showAsDropDown(iv_right);
	}

	/**
	 * Reports this consultation with atype "2" and the chosen text. Success dismisses both popups;
	 * pppMore has already been closed by the report tap.
	 */
	private void postBlack(String message) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("atype", "2");
		params.addBodyParameter("aid", consultBean.cid);
		params.addBodyParameter("message", message);

		newNetData("Api/Article/reprot", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				app.toast("举报成功");
				pppMore.dismiss();
				pppBlack.dismiss();

			}
		});

	}

	private void showApply() {
		AlertDialog.Builder bulder = new AlertDialog.Builder(mActivity);

		View view = View.inflate(mActivity, R.layout.ppp_activity_join, null);
		final EditText et_activit_join_mobile = (EditText) view
				.findViewById(R.id.et_activit_join_mobile);
		TextView tv_activity_join_ok = (TextView) view
				.findViewById(R.id.tv_activity_join_ok);

		// Prefilled with the stored account value; only a non-empty entry is sent to
		// api/consult/apply.
		et_activit_join_mobile.setText(app.getSetting().getString("account", ""));
		tv_activity_join_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(et_activit_join_mobile.getText()
						.toString())) {
					app.toast("手机号码不能为空");
				} else {
					RequestParams params = new RequestParams();
					params.addBodyParameter("token",app.getSetting().getString("token", ""));
					params.addBodyParameter("cid", consultBean.cid);
					params.addBodyParameter("mobile", et_activit_join_mobile
							.getText().toString());
					newNetData("api/consult/apply", params,
							new MyRequestCallBack(mActivity) {
								@Override
								public void success(String info_data) {
									// dialog is already assigned here, because the request can
									// only start after the dialog below is shown. Setting
									// can_apply to "0" makes later tv_join taps show the
									// already-applied toast, and the full number replaces the
									// masked one.
									app.toast("申请接单成功");

									tv_join.setTextColor(getResources()
											.getColor(R.color.huihei));
									tv_join.setText("我来接单");
									dialog.dismiss();
									consultBean.can_apply = "0";
									String resouceMobile = "电话　<font color='#000000'>"
											+ consultBean.telephone + "</font>";
									tv_mobile.setText(Html
											.fromHtml(resouceMobile));
								}
							});
				}
			}
		});

		bulder.setCancelable(true);
		dialog = bulder.create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
	}

	/**
	 * Toggles the favourite. The same request is sent to add and to remove; the success branch
	 * picks the direction from the local isFavorite flag and then flips it. If success is never
	 * called, the flag and colour stay unchanged.
	 */
	private void shoucang(String aid, final TextView tv) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("type", "2");
		params.addBodyParameter("aid", aid);

		newNetData("Api/Article/keepArticle", params, new MyRequestCallBack(
				mActivity) {
			@Override
			public void success(String info_data) {
				if (consultBean.isFavorite) {
					tv.setTextColor(getResources().getColor(R.color.huihei));
					app.toast("取消收藏");
					consultBean.isFavorite = false;
				} else {
					tv.setTextColor(Color.parseColor("#9fa0a0"));
					app.toast("收藏成功");
					consultBean.isFavorite = true;
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mPayUpdate);
	}

	/**
	 * Created along with the activity, so it exists before initDate registers it. Each paySucceed
	 * broadcast refetches by cid and reruns processData; errors leave the display as it is.
	 */
	private BroadcastReceiver mPayUpdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 支付成功
			MLog.e("收到消息");
			RequestParams params = new RequestParams();
			params.addBodyParameter("token",
					app.getSetting().getString("token", ""));
			params.addBodyParameter("cid", cid);
			newNetData("api/consult/view", params, new MyRequestCallBack(
					mActivity, false, true) {
				@Override
				public void success(String info_data) {
					consultBean = JsonUtils.fromJson(info_data,
							ConsultBean.class);
					processData();
				}

				@Override
				public void error(String msg) {
				}
			});
		}
	};

	@Override
	public void onBackPressed() {
		// Same rule as iv_back: a result is set only when a row position was passed in.
		if (position != -1) {
			setResultValue();
		}
		super.onBackPressed();
	}

	/**
	 * Returns the row index and the current bean as RESULT_OK, including local changes such as
	 * can_apply and isFavorite.
	 */
	public void setResultValue() {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		intent.putExtra("consultBean", consultBean);
		setResult(RESULT_OK, intent);
	}
}

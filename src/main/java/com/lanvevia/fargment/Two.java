/*
 * Shows paid consults as swipeable cards in a ViewPager, with a bottom bar of category buttons
 * that filter the list. At startup it requests the category list and the first page of consults.
 * The category response posts handler message 1000, which builds the bar only once; later
 * responses just restyle and recount the existing buttons. Reaching the last card appends the next
 * page of the current category to the list that the adapter shares. Each card's buttons depend on
 * the consult's status and on whether the viewer owns it, and they open screens for applying,
 * editing, paying, chatting or sharing. A receiver registered in initData and removed in onDestroy
 * sets a paid item's status to "3".
 */
package com.lanvevia.fargment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.consult.ConsultJoinActivity;
import com.lanvevia.activity.consult.ConsultPayActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.activity.msg.hx.activity.ChatActivity;
import com.lanvevia.activity.publish.PublishConsultActivity;
import com.lanvevia.base.BaseFragment;
import com.lanvevia.base.VPBaseAdapter;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.ConsultType;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.utils.ShareUtils;
import com.lanvevia.utils.TimeUtils;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.TwoButtomLayout;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Two extends BaseFragment {
	/**
	 * Set in initView to the most recently inflated fragment, so static code can reach it.
	 */
	public static Two instance;

	@ViewInject(R.id.vp_two)
	public ViewPager vp_two;
	@ViewInject(R.id.iv_right)
	public ImageView iv_right;
	@ViewInject(R.id.ll_two_fragment)
	public LinearLayout ll_two_fragment; // 根布局
	@ViewInject(R.id.tv_vp_count)
	TextView tv_vp_count;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.ll_buttom)
	LinearLayout ll_buttom;
	/**
	 * Categories in the order the server returned them. When counts are refreshed, child i of the
	 * bottom bar is paired with entry i. Lookups by id here also fill the type names on cards and
	 * in the edit intent.
	 */
	private List<ConsultType> consultTypes = new ArrayList<ConsultType>();

	/**
	 * The adapter is built over this same list object. Clearing or appending here changes what the
	 * pager shows once the adapter is notified or replaced.
	 */
	public List<ConsultBean> consultBeans = new ArrayList<ConsultBean>();
	public TwoAdapter mTwoAdapter;
	/**
	 * Stays null until handler message 1000 builds the bar, which is why showType checks for null
	 * before clicking a button.
	 */
	public List<TwoButtomLayout> mButtomLayouts = null;
	/**
	 * Incremented before each list request, so after a reset the first request sends page 1.
	 */
	private int pager = 0; // 咨询条目的页码
	/**
	 * Holds the same category id as the string field type; the category click listener updates
	 * both.
	 */
	private int selectType = 0; // 当前选中的分类 id
	private String type = "0"; // 请求列表时提交的分类 id
	@Override
	public View initView(LayoutInflater inflater) {
		instance = this;
		View view = View.inflate(mContext, R.layout.two_fragment, null);

		return view;
	}

	@Override
	protected void addListener() {
		super.addListener();
		tv_title.setText("付费咨询");
		// Keeps three pages attached on each side of the current card, so nearby cards are not
		// rebuilt while swiping.
		vp_two.setOffscreenPageLimit(3);
		vp_two.setPageMargin(20);
		vp_two.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Builds the "current/total" counter with the current number colored; for example,
				// position 4 of 10 cards shows "5/10".
				String source = "<font color='#ff8009'>" + (position + 1) + "</font>" + "/"
						+ consultBeans.size();
				tv_vp_count.setText(Html.fromHtml(source));
				// Reaching the last card appends the next page of the current category. Passing
				// false skips the category request and keeps the existing cards.
				if (position == consultBeans.size()-1) {
					getData(false);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Forces the root layout to redraw on every scroll step while the pager moves.
				if (ll_two_fragment != null) {
					ll_two_fragment.invalidate();
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// First load: fetches the categories and page 1 of the current category, which starts as
		// id 0.
		getData(true, selectType);
		IntentFilter filter = new IntentFilter();
		filter.addAction("paySucceed");
		// Paired with the unregister in onDestroy. Unregistering a receiver that was never
		// registered throws IllegalArgumentException, so initData has to run before onDestroy.
		mContext.registerReceiver(mPayUpdate, filter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(mPayUpdate);
	}

	/**
	 * With flag true, refetches the categories and restarts the consult list from page 1; with
	 * flag false, only appends the next page. The two requests run independently, so their
	 * callbacks can arrive in either order. select is the category id to highlight in the bar.
	 */
	public void getData(final boolean flag, final int select) {
		if (flag) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
			getNetData("api/consult/type", params, new MyRequestCallBack(mContext, false, true) {

				@Override
				public void success(String info_data) {
					try {
						JSONArray arr = new JSONArray(info_data);
						int counts = 0; // 总数
						if (flag) {
							consultTypes.clear();
						}
						for (int i = 0; i < arr.length(); i++) {
							ConsultType consultBean = JsonUtils.fromJson(arr.get(i).toString(), ConsultType.class);
							// typecount must be numeric text. Otherwise parseInt throws
							// NumberFormatException, which the JSONException handler does not
							// catch.
							counts += Integer.parseInt(consultBean.typecount);
							consultTypes.add(consultBean);
						}
						// On later loads the bar already exists, so each child's selection and
						// count are reset from the fresh response. This requires the response to
						// list at least as many categories, in the same order, as when the bar was
						// built.
						if (ll_buttom.getChildCount() > 0) {
							for (int i = 0; i < ll_buttom.getChildCount(); i++) {
								TwoButtomLayout childAt = (TwoButtomLayout) ll_buttom.getChildAt(i);
								// Only the child whose id equals select is highlighted; for
								// example, select 2 highlights just the button for id "2". An id
								// that is not an integer makes parseInt throw.
								if (select == Integer.parseInt(childAt.mConsultType.id)) {
									childAt.mConsultType.isSelect = true;
									childAt.setStyle();
									childAt.setCount(consultTypes.get(i).typecount);
								} else {
									childAt.mConsultType.isSelect = false;
									childAt.setStyle();
									childAt.setCount(consultTypes.get(i).typecount);
								}
							}
						}
						// Lets the handler build the bar, which it does only while the bar has no
						// children.
						handler.sendEmptyMessage(1000);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void error(String msg) {

				}
			});
		}
		// Runs whether or not the category request was sent, so a reset fetches both categories
		// and consults.
		getDefaultData(flag);
	}

	// 网页事件 one/two/three:选中第 1/2/3 个分类
	public void showOne() {
		showType(0);
	}

	public void showTwo() {
		showType(1);
	}

	public void showThree() {
		showType(2);
	}

	/**
	 * Switches the home tab to this page, then simulates a tap on the category button at index,
	 * which runs its listener and reloads that category. If the bar is not built yet or index is
	 * out of range, only the tab changes.
	 */
	private void showType(int index) {
		((RadioGroup) getActivity().findViewById(R.id.home_main_radio)).check(R.id.rb_two);// 切到咨询页
		if (mButtomLayouts != null && index < mButtomLayouts.size()) {
			mButtomLayouts.get(index).performClick();
		}
	}

	/**
	 * Reloads or pages the currently selected category.
	 */
	public void getData(boolean flag){
		getData(flag, selectType);
	}
	/**
	 * Requests one page of consults for type. A reset sets pager back to 0 before the increment
	 * and clears consultBeans only when the response arrives, so the old cards stay visible while
	 * waiting.
	 */
	private void getDefaultData(final boolean flag) {
		if (flag) {
			pager = 0;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", "0"));
		// pager advances in place, even when the page comes back empty, so the next call asks for
		// the following page number.
		params.addBodyParameter("page", (pager += 1) + "");
		params.addBodyParameter("type", type);
		getNetData("api/consult/clist", params, new MyRequestCallBack(mContext) {

			@Override
			public void success(String info_data) {
				try {
					if (flag) {
						consultBeans.clear();
					}
					JSONArray jsonArray = new JSONArray(info_data);
					// An empty page only shows a toast while appending. On a reset, a new adapter
					// is installed over the already-cleared list and the counter shows "0/0".
					if (jsonArray.length() == 0) {
						app.toast("没有更多咨询了");
						if (flag) {// a reset shows the emptied list
							vp_two.setAdapter(mTwoAdapter = new TwoAdapter(mContext, consultBeans));
							tv_vp_count.setText(Html.fromHtml("<font color='#ff8009'>0</font>/0"));
						}
					} else {
						for (int i = 0; i < jsonArray.length(); i++) {
							ConsultBean cb = JsonUtils.fromJson(jsonArray.getString(i).toString(), ConsultBean.class);
							consultBeans.add(cb);
						}
						// A reset installs a new adapter so the pager returns to the first card.
						// An append only notifies the existing adapter, which an earlier reset
						// must already have created.
						if (flag) {
							mTwoAdapter = new TwoAdapter(mContext, consultBeans);
							vp_two.setAdapter(mTwoAdapter);
						} else {
							mTwoAdapter.notifyDataSetChanged();
						}
						String source;
						if (flag) {
							source = "<font color='#ff8009'>1</font>" + "/"
									+ consultBeans.size();
						} else {
							// After an append the counter shows the last of the old cards; for
							// example, 10 cards plus 10 new ones gives "10/20", matching the card
							// the user is on.
							source = "<font color='#ff8009'>" + (consultBeans.size() - jsonArray.length()) + "</font>" + "/"
									+ consultBeans.size();
						}
						tv_vp_count.setText(Html.fromHtml(source));
						MLog.d(TAG, "付费咨询个数：" + consultBeans.size());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(String msg) {

			}
		});
	}

	/**
	 * Builds one card per consult from the shared list. getVPView inflates the card, binds its
	 * fields, wires its listeners and adds it to the container itself.
	 */
	public class TwoAdapter extends VPBaseAdapter<ConsultBean> {

		public TwoAdapter(Context context, List<ConsultBean> data) {
			super(context, data);
		}

		@Override
		public View getVPView(ViewGroup container, final int position) {
			View v = View.inflate(mContext, R.layout.item_two_vp, null);
			// mData is the list passed to the constructor, which here is always consultBeans.
			final ConsultBean consultBean = mData.get(position);
			final ImageView iv_top_money_bg = (ImageView) v.findViewById(R.id.iv_top_money_bg);
			TextView tv_money = (TextView) v.findViewById(R.id.tv_two_money);
			CircleImageView civ_header = (CircleImageView) v.findViewById(R.id.civ_two_header);
			ImageView iv_is_v = (ImageView) v.findViewById(R.id.iv_two_is_v);
			TextView tv_nikename = (TextView) v.findViewById(R.id.tv_two_nikename);
			TextView tv_content = (TextView) v.findViewById(R.id.tv_two_content);
			TextView tv_order_start = (TextView) v.findViewById(R.id.tv_two_order_start);
			TextView tv_order_end = (TextView) v.findViewById(R.id.tv_two_order_end);
			
			// 底部
			LinearLayout ll_two_weijiedan = (LinearLayout) v.findViewById(R.id.ll_two_weijiedan);
			LinearLayout ll_two_jiedanzhong = (LinearLayout) v.findViewById(R.id.ll_two_jiedanzhong);
			LinearLayout ll_two_yijiedan = (LinearLayout) v.findViewById(R.id.ll_two_yijiedan);
			LinearLayout ll_two_yiwancheng = (LinearLayout) v.findViewById(R.id.ll_two_yiwancheng);
			LinearLayout ll_two_yiguoqi = (LinearLayout) v.findViewById(R.id.ll_two_yiguoqi);
			final TextView tv_me_jiedan = (TextView) v.findViewById(R.id.tv_two_me_jiedan);
			TextView tv_yinjian = (TextView) v.findViewById(R.id.tv_two_yinjian);
			final TextView tv_sixin = (TextView) v.findViewById(R.id.tv_two_sixin);
			TextView tv_two_heat = (TextView) v.findViewById(R.id.tv_two_heat);


			tv_money.setText(consultBean.advisory_fee);
			tv_nikename.setText(consultBean.author);

			// Drops the last three characters of the fee and parses the rest as an integer; for
			// example, "1500.00" gives 1500, which selects money_3. A fee shorter than three
			// characters, or with non-digits left over, makes this line throw.
			int advisory = Integer.parseInt(consultBean.advisory_fee.substring(0, consultBean.advisory_fee.length() - 3));
			if (advisory <= 499) {
				iv_top_money_bg.setBackgroundResource(R.drawable.money_1);
			} else if (advisory <= 999) {
				iv_top_money_bg.setBackgroundResource(R.drawable.money_2);
			} else if (advisory <= 1999) {
				iv_top_money_bg.setBackgroundResource(R.drawable.money_3);
			} else if (advisory <= 2999) {
				iv_top_money_bg.setBackgroundResource(R.drawable.money_4);
			} else if (advisory <= 3999) {
				iv_top_money_bg.setBackgroundResource(R.drawable.money_5);
			} else {
				iv_top_money_bg.setBackgroundResource(R.drawable.money_6);
			}
			// The avatar loads only when its URL is non-empty, with "-avatar" appended; otherwise
			// the layout's default image stays.
			if (!TextUtils.isEmpty(consultBean.avatar_img))
				app.getImageLoader().displayImage(consultBean.avatar_img + "-avatar", civ_header);
			// Opens the author's space only when isLogin() returns true.
			civ_header.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLogin()) {
						Intent intent = new Intent(mContext, SpaceActivity.class);
						intent.putExtra("uid", consultBean.uid);
						mContext.startActivity(intent);
					}
				}
			});
			tv_nikename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLogin()) {
						Intent intent = new Intent(mContext, SpaceActivity.class);
						intent.putExtra("uid", consultBean.uid);
						mContext.startActivity(intent);
					}
				}
			});
			// m_level "1" shows the badge and any other value hides it; a null m_level throws
			// here.
			if (consultBean.m_level.equals("1")) {
				iv_is_v.setVisibility(View.VISIBLE);
			} else {
				iv_is_v.setVisibility(View.GONE);
			}
			tv_content.setText(consultBean.content);
			SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd");
			TimeUtils.getTime(Long.parseLong(consultBean.dateline) * 1000, sf);

			// dateline is multiplied by 1000 to turn seconds into milliseconds. For the place, a
			// city of "未知" adds nothing; a city that contains the province adds " -- city";
			// otherwise it adds "province -- city".
			tv_order_start.setText(TimeUtils.getTime(Long.parseLong(consultBean.dateline) * 1000, sf)
					+ ("未知".equals(consultBean.city) ? "" : consultBean.city.contains(consultBean.province) ? " -- "
							+ consultBean.city : consultBean.province + " -- " + consultBean.city));
			tv_order_end.setText(consultBean.end_time_zh);
			// Status selects exactly one of five bottom layouts: "1", "2", "3", "4", or the last
			// one for any other value.
			if (consultBean.status.equals("1")) {// 未接单
				ll_two_weijiedan.setVisibility(View.VISIBLE);
				ll_two_jiedanzhong.setVisibility(View.GONE);
				ll_two_yijiedan.setVisibility(View.GONE);
				ll_two_yiwancheng.setVisibility(View.GONE);
				ll_two_yiguoqi.setVisibility(View.GONE);
				// The owner sees applicant and referral counts and an edit label. Others get an
				// apply button styled by can_apply; a value other than "0" or "1" leaves the
				// inflated defaults.
				if (consultBean.is_me) {
					tv_me_jiedan.setText(consultBean.applynumber + "人接单");
					tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
					tv_sixin.setText("修改");
				} else {
					if (consultBean.can_apply.equals("0")) {
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setTextColor(getResources().getColor(R.color.huihei));
						tv_me_jiedan.setText("我来接单");
					} else if (consultBean.can_apply.equals("1")) {
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_zikuang);
						tv_me_jiedan.setTextColor(getResources().getColor(R.color.zhuti));
						tv_me_jiedan.setText("我来接单");
					}
				}
			} else if (consultBean.status.equals("2")) {// 接单中
				ll_two_weijiedan.setVisibility(View.GONE);
				ll_two_jiedanzhong.setVisibility(View.VISIBLE);
				ll_two_yijiedan.setVisibility(View.GONE);
				ll_two_yiwancheng.setVisibility(View.GONE);
				ll_two_yiguoqi.setVisibility(View.GONE);
				if (consultBean.is_me) {
					tv_me_jiedan.setTextColor(getResources().getColor(R.color.zhuti));
					tv_me_jiedan.setText(consultBean.applynumber + "人接单");
					tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_zikuang);
					tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
					tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
					tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
					tv_sixin.setText("去托管");
				} else {
					// For a non-owner, isselect_me chooses only the first button's label; the
					// other two buttons look the same either way.
					if (consultBean.isselect_me) {
						tv_me_jiedan.setTextColor(0xff9f9f9f);
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setText("未托管");
						tv_yinjian.setTextColor(0xff9f9f9f);
						tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_yinjian.setText("我来引荐");
						tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
						tv_sixin.setText("私信沟通");
					} else {
						tv_me_jiedan.setTextColor(0xff9f9f9f);
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setText("我来接单");
						tv_yinjian.setTextColor(0xff9f9f9f);
						tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_yinjian.setText("我来引荐");
						tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
						tv_sixin.setText("私信沟通");
					}
				}
			} else if (consultBean.status.equals("3")) {// 已接单
				ll_two_weijiedan.setVisibility(View.GONE);
				ll_two_jiedanzhong.setVisibility(View.GONE);
				ll_two_yijiedan.setVisibility(View.VISIBLE);
				ll_two_yiwancheng.setVisibility(View.GONE);
				ll_two_yiguoqi.setVisibility(View.GONE);
				if (consultBean.is_me) {
					tv_me_jiedan.setTextColor(getResources().getColor(R.color.zhuti));
					tv_me_jiedan.setText("已接单");
					tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
					tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
					tv_sixin.setTextColor(0xff9f9f9f);
					tv_sixin.setBackgroundResource(R.drawable.one_fragment_huikuang);
					tv_sixin.setText("已托管");
				} else {
					if (consultBean.isselect_me) {
						tv_me_jiedan.setTextColor(0xff000000);
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setText("已托管");
						tv_yinjian.setTextColor(0xff9f9f9f);
						tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_yinjian.setText("我来引荐");
						tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
						tv_sixin.setText("私信沟通");
					} else {
						tv_me_jiedan.setTextColor(0xff9f9f9f);
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setText("我来接单");
						tv_yinjian.setTextColor(0xff9f9f9f);
						tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_yinjian.setText("我来引荐");
						tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
						tv_sixin.setText("私信沟通");
					}
				}
			} else if (consultBean.status.equals("4")) { // 已完成
				ll_two_weijiedan.setVisibility(View.GONE);
				ll_two_jiedanzhong.setVisibility(View.GONE);
				ll_two_yijiedan.setVisibility(View.GONE);
				ll_two_yiwancheng.setVisibility(View.VISIBLE);
				ll_two_yiguoqi.setVisibility(View.GONE);
				if (consultBean.is_me) {
					tv_me_jiedan.setTextColor(0xff000000);
					tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
					tv_me_jiedan.setText(consultBean.applynumber + "人接单");
					tv_yinjian.setTextColor(getResources().getColor(R.color.zhuti));
					tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
					// INVISIBLE hides the button but keeps its space in the row.
					tv_sixin.setVisibility(View.INVISIBLE);
				} else {
					if (consultBean.isselect_me) {
						tv_me_jiedan.setTextColor(0xff000000);
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setText("已完成");
						tv_yinjian.setTextColor(0xff9f9f9f);
						tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_yinjian.setText("我来引荐");
						tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
						tv_sixin.setText("私信沟通");
					} else {
						tv_me_jiedan.setTextColor(0xff9f9f9f);
						tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_me_jiedan.setText("已完成");
						tv_yinjian.setTextColor(0xff9f9f9f);
						tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
						tv_yinjian.setText("我来引荐");
						tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
						tv_sixin.setText("私信沟通");
					}
				}
			} else {
				ll_two_weijiedan.setVisibility(View.GONE);
				ll_two_jiedanzhong.setVisibility(View.GONE);
				ll_two_yijiedan.setVisibility(View.GONE);
				ll_two_yiwancheng.setVisibility(View.GONE);
				ll_two_yiguoqi.setVisibility(View.VISIBLE);
				if (consultBean.is_me) {
					tv_me_jiedan.setTextColor(0xff9f9f9f);
					tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
					tv_me_jiedan.setText(consultBean.applynumber + "人接单");
					tv_yinjian.setTextColor(0xff9f9f9f);
					tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
					tv_yinjian.setText(consultBean.recommendnumber + "人引荐");
					tv_sixin.setTextColor(0xff9f9f9f);
					tv_sixin.setText("修改");
					tv_sixin.setVisibility(View.INVISIBLE);
				} else {
					tv_me_jiedan.setTextColor(0xff9f9f9f);
					tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
					tv_me_jiedan.setText("我来接单");
					tv_yinjian.setTextColor(0xff9f9f9f);
					tv_yinjian.setBackgroundResource(R.drawable.one_fragment_huikuang);
					tv_yinjian.setText("我来引荐");
					tv_sixin.setTextColor(getResources().getColor(R.color.zhuti));
					tv_sixin.setText("私信沟通");
				}
			}
			// The dialog field lets the apply callback dismiss the dialog this listener opened.
			// Each tap that opens a new dialog overwrites it.
			tv_me_jiedan.setOnClickListener(new OnClickListener() {
				private AlertDialog dialog;

				@Override
				public void onClick(View v) {
					// The owner opens the join screen with request code 2 and the card position
					// for statuses "1" to "4"; other statuses do nothing.
					if (consultBean.is_me) {
						if (consultBean.status.equals("1") || consultBean.status.equals("3") || consultBean.status.equals("2")
								|| consultBean.status.equals("4")) {
							Intent intent = new Intent(mContext, ConsultJoinActivity.class);
							intent.putExtra("consultBean", consultBean);
							intent.putExtra("position", position);
							Two.this.mContext.startActivityForResult(intent, 2);
						}
					} else {
						if (consultBean.status.equals("1")) {
							// can_apply "0" only shows a toast. Any other value goes on to the
							// isRealstatus() check before the dialog opens.
							if (consultBean.can_apply.equals("0")) {
								app.toast("您已申请过了");
							} else if (isRealstatus()) {
								AlertDialog.Builder bulder = new AlertDialog.Builder(mContext); // 先得到构造器
								View view = View.inflate(mContext, R.layout.ppp_activity_join, null);
								final EditText et_activit_join_mobile = (EditText) view
										.findViewById(R.id.et_activit_join_mobile);
								TextView tv_activity_join_ok = (TextView) view.findViewById(R.id.tv_activity_join_ok);
								// Prefills the number saved under "account", or nothing if none is
								// saved.
								et_activit_join_mobile.setText(app.getSetting().getString("account", ""));
								tv_activity_join_ok.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (TextUtils.isEmpty(et_activit_join_mobile.getText().toString())) {
											app.toast("手机号码不能为空");
										} else {
											RequestParams params = new RequestParams();
											params.addBodyParameter("token", app.getSetting().getString("token", ""));
											params.addBodyParameter("cid", consultBean.cid);
											params.addBodyParameter("mobile", et_activit_join_mobile.getText()
													.toString());
											getNetData("api/consult/apply", params, new MyRequestCallBack(Two.this.mContext) {

												@Override
												public void success(String info_data) {
													// On success the button is restyled and can_apply
													// becomes "0", so a later tap on this card shows the
													// toast instead of another dialog. Because the bean
													// itself changes, this also holds when the card is
													// rebuilt.
													app.toast("申请接单成功");
													tv_me_jiedan.setBackgroundResource(R.drawable.one_fragment_huikuang);
													tv_me_jiedan.setTextColor(getResources()
															.getColor(R.color.huihei));
													tv_me_jiedan.setText("我来接单");
													dialog.dismiss();
													consultBean.can_apply = "0";
												}

												@Override
												public void error(String msg) {

												}
											});
										}
									}
								});
								bulder.setCancelable(true);
								// dialog is assigned before show(), so it is set by the time the
								// submit button can be pressed.
								dialog = bulder.create(); // 创建Dialog
								dialog.setView(view, 0, 0, 0, 0);
								dialog.show();
							}
						}
					}
				}
			});

			tv_yinjian.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Referral applies only to other users' consults. Status "1" opens the share
					// sheet, the listed statuses show a toast, and any other status does nothing.
					if (isLogin()) {
						if (!consultBean.is_me) {
							if (consultBean.status.equals("1")) {
								ShareUtils.showShare(Two.this.mContext, true,
										"有人付费找人办事，你的朋友认为你有能力来接单，你接吗?", consultBean.cid,
										consultBean.content.length() < 31 ? consultBean.content : consultBean.content
												.substring(0, 31) + "...", "http://www.share-site.example/index/payView?cid=");
							} else if (consultBean.status.equals("2") || consultBean.status.equals("3")
									|| consultBean.status.equals("4") || consultBean.status.equals("-1")) {
								app.toast("无法引荐");
							}
						}
					}
				}
			});
			tv_sixin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLogin()) {
						if (consultBean.is_me) {
							if (consultBean.status.equals("1")) {
								// The edit intent carries the consult's fields and position.
								// typename is added only if a category with a matching id is
								// found. The edit screen is started from
								// HomeActivity.mHomeActivity with request code 2.
								if (consultBean.can_edit) {
											Intent updateConsult = new Intent(mContext, PublishConsultActivity.class);
											updateConsult.putExtra("update", true);
											updateConsult.putExtra("cid", consultBean.cid);
											updateConsult.putExtra("is_public", consultBean.is_public);
											updateConsult.putExtra("content", consultBean.content);
											updateConsult.putExtra("type", consultBean.type);
											updateConsult.putExtra("position", position);
											for (int i = 0; i < consultTypes.size(); i++) {
												if (consultTypes.get(i).id.equals(consultBean.type)) {
													updateConsult.putExtra("typename", consultTypes.get(i).name);
													break;
												}
											}
											updateConsult.putExtra("advisory_fee", consultBean.advisory_fee);
											updateConsult.putExtra("end_time", consultBean.end_time);
											HomeActivity.mHomeActivity.startActivityForResult(updateConsult, 2);
								} else {
									// Without can_edit, the first tap greys the button and
									// replaces its listener, so later taps only show the toast
									// until the card is rebuilt.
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
							} else if (consultBean.status.equals("2")) {
								Intent intent = new Intent(mContext, ConsultPayActivity.class);
								intent.putExtra("cid", consultBean.cid);
								intent.putExtra("position", position);
								startActivity(intent);

							}
						} else {
							// Non-owners always open a chat with the author, whatever the status.
							Intent intent = new Intent(mContext, ChatActivity.class);
							intent.putExtra("userId", consultBean.easemob_user);
							intent.putExtra("username", consultBean.author);
							intent.putExtra("toOther", consultBean.uid);
							startActivity(intent);
						}
					}
				}
			});
			tv_two_heat.setText("关注度 " + consultBean.viewnum);

			// This local String shadows the int field selectType inside this method and holds the
			// consult's type id.
			String selectType = consultBean.type;
			// Fills typename while the card is bound, so the bean carries it into any later
			// intent. It stays unchanged if the categories have not arrived yet or no id matches.
			for (int i = 0; i < consultTypes.size(); i++) {
				if (consultTypes.get(i).id.equals(selectType)) {
					consultBean.typename = consultTypes.get(i).name;
					break;
				}
			}
			iv_top_money_bg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});
			tv_money.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});
			// Replaces the profile listener set earlier on the nickname, so a tap on the name
			// opens the details screen.
			tv_nikename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});
			tv_content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});
			tv_order_start.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});

			tv_order_end.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});
			tv_two_heat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goConsultDetails(consultBean, position);
				}
			});

			// The card is attached to the container here, and the same view is returned.
			container.addView(v);
			return v;
		}
	}

	/**
	 * Opens the details screen with the bean and its list position, using request code 2.
	 */
	private void goConsultDetails(ConsultBean consultBean, int position) {
		Intent intent = new Intent(mContext, ConsultDetailsActivity.class);
		intent.putExtra("consultBean", consultBean);
		intent.putExtra("position", position);
		mContext.startActivityForResult(intent, 2);
	}

	/**
	 * Message 1000 comes from the category request's success callback.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1000:
					// Buttons are created only on the first message. Later messages only log,
					// because getData has already restyled the existing children.
					if (ll_buttom.getChildCount() == 0) {
						mButtomLayouts = new ArrayList<TwoButtomLayout>();
						MLog.e("准备进行  Two Buttom 构建UI");
						for (int i = 0; i < consultTypes.size(); i++) {
							final ConsultType consultType = consultTypes.get(i);
							TwoButtomLayout tbl = new TwoButtomLayout(mContext, consultTypes.get(i));
							mButtomLayouts.add(tbl);
							ll_buttom.addView(tbl);
							MLog.e("执行一次" + tbl.getWidth() + ":" + tbl.getHeight());
							tbl.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// Tapping a category stores its id in both fields, then
									// reloads the categories and the list from page 1. The
									// reload's response marks this button as selected.
									selectType = Integer.parseInt(consultType.id);
									type = consultType.id;
									for (int x = 0; x < consultTypes.size(); x++) {
										consultType.isSelect = false;
										mButtomLayouts.get(x).setStyle();
									}
									getData(true, selectType);
								}
							});
						}
						MLog.e("构建TWO 分类" + ll_buttom.getChildCount() + "个");
					} else {
						MLog.e("准备 更新 Two Buttom UI");
					}
					break;
			}
		};
	};

	/**
	 * A selected category shows a zhuti fill with a qianzhuti border; an unselected one shows
	 * qianlv with an lv border.
	 */
	private void changeCiv(CircleImageView civ, ConsultType consultType) {
		if (consultType.isSelect) {
			civ.setImageResource(R.color.zhuti);
			civ.setBorderColor(getResources().getColor(R.color.qianzhuti));
		} else {
			civ.setImageResource(R.color.qianlv);
			civ.setBorderColor(getResources().getColor(R.color.lv));
		}

	}

	@OnClick({ R.id.iv_right })
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_right:
				if (isLogin()) {
					// Clears the "isRead" flag before opening the message screen, and only for a
					// logged-in user.
					app.getSetting().edit().putBoolean("isRead", false).commit();
					Intent message = new Intent(mContext, MessageActivity.class);
					startActivity(message);
				}
				break;
		}
	}

	private BroadcastReceiver mPayUpdate = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// A missing extra gives -1. It and any out-of-range position are ignored; a valid one
			// marks that consult as status "3" and refreshes the pager.
			int position = intent.getIntExtra("position", -1);
			if (position >= 0 && position < consultBeans.size()) {
				consultBeans.get(position).status = "3";
				if (mTwoAdapter != null) {
					mTwoAdapter.notifyDataSetChanged();
				}
			}			
		}
	};

}

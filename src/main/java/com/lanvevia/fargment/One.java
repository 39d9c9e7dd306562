/*
 * Shows a paged, searchable list of activities from the Api/Activity/activity_list endpoint, with
 * pull-to-refresh, loading more at the bottom, and per-row actions to like, favorite, join, edit
 * and share. refresh() clears the shared activitys list and builds a new adapter from page one.
 * loadData() raises pager and appends the next page to the same list, then notifies the adapter.
 * The search header, the swipe listener and the back and empty-result buttons all set pager to 1
 * before calling refresh(), so pager tracks the last page requested. Row actions change the
 * ActivityBean inside activitys directly, so the new counts and icons survive when the row is
 * redrawn.
 */
package com.lanvevia.fargment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.ActivityJoinDetails;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.activity.publish.PublishActivity;
import com.lanvevia.base.BaseFragment;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.ActivityBean;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.utils.ShareUtils;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class One extends BaseFragment {

	@ViewInject(R.id.lv_one)
	ListView lv_one;

	@ViewInject(R.id.swipe_one)
	SwipeRefreshLayout swipe_one;

	/**
	 * A new instance is created after every first-page load in refresh(). loadData() creates one
	 * only while this is still null, and otherwise just notifies the existing one.
	 */
	public OneAdapter mOneAdapter;
	/**
	 * Holds the last page number requested. Every path into refresh() first resets it to 1, and
	 * loadData() raises it before each request, so the first scroll to the bottom asks for page 2.
	 */
	private int pager = 1;
	/**
	 * The single backing list given to the adapter: refresh() clears it, loadData() appends to it,
	 * and the row actions edit its beans in place.
	 */
	public List<ActivityBean> activitys = new ArrayList<ActivityBean>();
	/**
	 * The header row holding the search box; addListener inflates it and adds it above the list
	 * items.
	 */
	private View v;
	EditText et_scan;
	private ImageView iv_scan;
	/**
	 * Shown only when a first-page response is empty. Tapping it clears the search and reloads, as
	 * onClick shows.
	 */
	@ViewInject(R.id.iv_search_null)
	ImageView iv_search_null;
	/**
	 * Opens the message screen through onClick, but only when isLogin() is true.
	 */
	@ViewInject(R.id.iv_right)
	public ImageView iv_right;
	/**
	 * Visible only after a search with a non-empty keyword. Tapping it clears the search and
	 * reloads page one.
	 */
	@ViewInject(R.id.iv_back)
	ImageView iv_back;

	@Override
	protected View initView(LayoutInflater inflater) {
		View view = View.inflate(mContext, R.layout.one_fragment, null);
		return view;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// pager goes back to 1 so that success() in refresh() treats the response as a first page
		// and decides whether to show the empty-result image.
		pager = 1;
		refresh("");
	}

	/**
	 * Reloads the list from the first page. An empty keyword sends only the token; a non-empty one
	 * also sends keyword and page. The list is cleared and the adapter notified before the
	 * request, so old rows disappear at once rather than when the response arrives.
	 */
	public void refresh(String keyword) {
		activitys.clear();// 数据清空下
		if (mOneAdapter != null) {
			mOneAdapter.notifyDataSetChanged();
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting()
				.getString("token", ""));
		if (!TextUtils.isEmpty(keyword)) {
			params.addBodyParameter("keyword", keyword);
			// page is sent only along with a keyword. Every caller sets pager to 1 first, so the
			// value sent here is "1".
			params.addBodyParameter("page", pager + "");
		}
		// success() receives info_data, which is parsed as a JSON array of activity objects.
		getNetData("Api/Activity/activity_list", params, new MyRequestCallBack(
				mContext, false, true, true) {

			@Override
			public void success(String info_data) {

				// This second clear drops anything a load-more appended to activitys while this
				// request was in flight, so the list holds only this response.
				if (pager == 1) {
					// 清除数据
					activitys.clear();
				}

				try {
					JSONArray arr = new JSONArray(info_data);

					// 判断数据是否为空
					if (pager == 1) {
						// The empty image reflects only a first page: an empty first page shows
						// it, and every other case hides it.
						if (arr.length() == 0) {
							iv_search_null.setVisibility(View.VISIBLE);
						} else {
							iv_search_null.setVisibility(View.GONE);
						}
					} else {
						iv_search_null.setVisibility(View.GONE);
					}

					for (int i = 0; i < arr.length(); i++) {
						// Each element must be a JSON object. It is turned back into text and
						// mapped onto ActivityBean by JsonUtils.
						JSONObject json = (JSONObject) arr.get(i);
						ActivityBean activityBean = JsonUtils.fromJson(
								json.toString(), ActivityBean.class);
						activitys.add(activityBean);
					}

					// A new adapter over the same list is set each time; it replaces the adapter
					// that loadData() had been notifying.
					mOneAdapter = new OneAdapter(mContext, activitys);
					lv_one.setAdapter(mOneAdapter);

					// Stops the spinner that a pull or a load-more turned on.
					if (swipe_one.isRefreshing()) {
						swipe_one.setRefreshing(false);
					}
				} catch (JSONException e) {
					// On a parse failure the list stays as cleared, and the rest of the try block
					// is skipped, including stopping the spinner.
					e.printStackTrace();
				}

			}

			@Override
			public void error(String msg) {
				// The list stays empty here because it was cleared before the request was sent.
				swipe_one.setRefreshing(false);
			}
		});
	}

	@Override
	protected void addListener() {
		// The header comes from its own layout, so et_scan and iv_scan are looked up on it
		// directly rather than by injection.
		v = View.inflate(mContext, R.layout.one_fragment_scan, null);
		et_scan = (EditText) v.findViewById(R.id.et_scan);

		iv_scan = (ImageView) v.findViewById(R.id.iv_scan);
		iv_scan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hides the keyboard and restarts at page one. The back arrow appears only when
				// the query is non-empty, giving a way to clear it.
				FunctionUtils.HideKeyboard(et_scan);
				pager = 1;
				// 判断内容是否为空
				if (!TextUtils.isEmpty(et_scan.getText().toString())) {
					// 展示返回键
					iv_back.setVisibility(View.VISIBLE);
				} else {
					iv_back.setVisibility(View.INVISIBLE);
				}
				refresh(et_scan.getText().toString());
			}
		});

		// As a header, v counts in getCount(), so a list with N activities reports N + 1 items.
		// The bottom check in the scroll listener depends on that total.
		lv_one.addHeaderView(v);

		// Returning true while refreshing consumes touches, so the list can't be scrolled or
		// tapped during a load. Returning false lets the ListView handle them normally.
		lv_one.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return swipe_one.isRefreshing();
			}
		});

		// The spinner cycles through these four colors.
		swipe_one.setColorScheme(android.R.color.holo_red_dark,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_orange_dark);

		swipe_one.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// When offline, the app shows a toast and stops the spinner at once, so the pull
				// gesture does not leave it spinning.
				if (app.checkNetworkInfo()) {
					pager = 1;
					// Keeps the current search text, so a pull reloads the same query.
					refresh(et_scan.getText().toString());
				} else {
					app.toast("请检查网络链接");
					swipe_one.setRefreshing(false);
				}
			}
		});

		lv_one.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				MLog.d(TAG, scrollState + "");
				switch (scrollState) {
				// Load-more fires when scrolling stops with the last item on screen. For example,
				// 10 activities plus the header give getCount() 11, so position 10 must be
				// visible. With no activities, only the header (count 1, position 0) is there, so
				// this also fires.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// 判断最后一个item是否可见
					if (lv_one.getLastVisiblePosition() == lv_one.getCount() - 1) {

						// 加载新数据
						loadData(et_scan.getText().toString());
						// The spinner turns on after the request has started, and loadData()'s
						// callbacks turn it off. While it spins, the touch listener blocks touch
						// scrolling.
						swipe_one.setRefreshing(true);
					}
					
					MLog.d(TAG, "ListView闲置");
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					MLog.d(TAG, "ListView开始");

					// 滑动的时候，隐藏软件盘
					FunctionUtils.HideKeyboard(et_scan);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					MLog.d(TAG, "ListView快速");

					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
	
	}

	// 加载更多
	private void loadData(String keyword) {
		// Fetches the next page and appends it. Unlike refresh(), keyword and page are always
		// sent, and keyword may be empty.
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting()
				.getString("token", ""));
		// 如过没有搜索码，则值等于空
		params.addBodyParameter("keyword", keyword);
		// The increment happens before the request and is not undone on error or on an empty page.
		// If page 2 comes back empty, pager stays 2 and the next load asks for page 3.
		params.addBodyParameter("page", (++pager) + "");
		getNetData("Api/Activity/activity_list", params, new MyRequestCallBack(
				mContext, false, false, true) {

			@Override
			public void success(String info_data) {
				MLog.d(TAG, "One" + info_data);
				// The spinner stops before parsing, so it stops even if parsing fails.
				swipe_one.setRefreshing(false);

				try {
					JSONArray arr = new JSONArray(info_data);
					// An empty page appends nothing, skips the adapter update and leaves the
					// empty-result image as it is.
					if(arr.length()!=0){
						for (int i = 0; i < arr.length(); i++) {
							JSONObject json = (JSONObject) arr.get(i);
							ActivityBean activityBean = JsonUtils.fromJson(
									json.toString(), ActivityBean.class);
							activitys.add(activityBean);
						}
						// 通知适配器更新
						// 判断mAdapter为空
						if (mOneAdapter == null) {
							// 首次进入，则重新设置适配器，并给它填充数据
							mOneAdapter = new OneAdapter(mContext, activitys);
							lv_one.setAdapter(mOneAdapter);
						} else {
							// 适配器不为空，去通知它更新
							mOneAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void error(String msg) {
				swipe_one.setRefreshing(false);
			}
		});
	}

	/**
	 * 点赞
	 * 
	 * @param aid
	 * @param tv
	 */

	private void dianzan(String aid, final TextView tv,
			final ActivityBean activityBean) {

		// A like only goes one way: once isGood is true, the method returns without a request, and
		// no unlike call exists. Nothing happens unless isLogin() returns true.
		if (isLogin()) {
			if (activityBean.isGood) {
				return;
			}

			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting()
					.getString("token", ""));
			params.addBodyParameter("aid", aid);
			// 1活动点赞
			params.addBodyParameter("type", "1");
			// On success, the TextView and the bean are updated together, so the row keeps the new
			// state after it is redrawn.
			getNetData("Api/Activity/praise", params, new MyRequestCallBack(
					mContext) {

				@Override
				public void success(String info_data) {

					Drawable icon = getResources().getDrawable(
							R.drawable.icon_dianzan_y);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					tv.setCompoundDrawables(icon, null, null, null);
					// goodnum is stored as a string, so it is parsed, increased and written back:
					// "7" becomes "8". A non-numeric goodnum would throw NumberFormatException.
					activityBean.goodnum = (Integer
							.parseInt(activityBean.goodnum) + 1)
							+ "";
					tv.setText(activityBean.goodnum);
					app.toast("点赞成功");
					// With isGood set, the next bind of this row shows the filled icon, and any
					// later tap returns early.
					activityBean.isGood=true;
				}

				@Override
				public void error(String msg) {
				}
			});
		}
	}

	/**
	 * 收藏
	 * 
	 * @param aid
	 */

	private void shoucang(String aid, final TextView tv,
			final ActivityBean activityBean) {
		// Favoriting is a toggle decided by the server: no local isFavorite check is made before
		// sending, and the reply gives the new state.
		if (isLogin()) {

			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting()
					.getString("token", ""));
			// 1活动收藏
			params.addBodyParameter("type", "1");
			params.addBodyParameter("aid", aid);
			getNetData("Api/Article/keepArticle", params, new MyRequestCallBack(
					mContext) {

				@Override
				public void success(String info_data) {
					try {
						JSONArray arr = new JSONArray(info_data);
						// The first array element is read as the new state. Boolean.parseBoolean
						// gives true only for the text "true", ignoring case, so any other value
						// counts as not favorited.
						boolean isShouCang = Boolean.parseBoolean(arr.get(0)
								.toString());

						if (isShouCang) {
						
							Drawable icon = getResources().getDrawable(
									R.drawable.icon_shoucang_y);
							icon.setBounds(0, 0, icon.getMinimumWidth(),
									icon.getMinimumHeight());
							tv.setCompoundDrawables(icon, null, null, null);
							app.toast("收藏成功");
						} else {
							Drawable icon = getResources().getDrawable(
									R.drawable.icon_shoucang);
							icon.setBounds(0, 0, icon.getMinimumWidth(),
									icon.getMinimumHeight());
							tv.setCompoundDrawables(icon, null, null, null);
							app.toast("取消收藏");
						}
						activityBean.isFavorite = isShouCang;
						// Redrawing all rows rebinds each icon from isFavorite, matching the icon
						// just set on tv.
						mOneAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void error(String msg) {
				}
			});
		}
	}

	/**
	 * The screen is started through mContext with request code 1, so the result goes to that
	 * Activity's onActivityResult, not to this fragment. position gives the index of the bean in
	 * activitys.
	 */
	private void enterActivityDetails(ActivityBean acitivityBean, int position) {
		Intent intent = new Intent(mContext, ActivityDetailsActivity.class);
		intent.putExtra("acitivityBean", acitivityBean);
		intent.putExtra("position", position);
		mContext.startActivityForResult(intent, 1);
	}

	/**
	 * 活动列表Adapter
	 */
	public class OneAdapter extends LVBaseAdapter<ActivityBean> {

		/**
		 * Passes the context and list to LVBaseAdapter, whose list field getView reads.
		 */
		public OneAdapter(Context mContext, List<ActivityBean> activitys) {
			super(mContext, activitys);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			OneHolder holder;

			// A convertView is reused only when it is a RelativeLayout. Otherwise a new row is
			// inflated and its child views are looked up once into a holder.
			if (v == null || !(v instanceof RelativeLayout)) {
				v = View.inflate(context, R.layout.item_one_fragment, null);
				holder = new OneHolder();
				// 标签
				holder.tv_one_label = (TextView) v
						.findViewById(R.id.tv_one_label);
				// 封面照片
				holder.iv_one_image = (ImageView) v
						.findViewById(R.id.iv_one_image);
				// 加V图像
				holder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v);

				// 时间
				holder.tv_timer = (TextView) v.findViewById(R.id.tv_timer);
				// 头像
				holder.civ_one_header = (CircleImageView) v
						.findViewById(R.id.civ_one_header);
				// 昵称
				holder.tv_nikename = (TextView) v.findViewById(R.id.tv_nikename);
				// 标题
				holder.tv_one_title = (TextView) v
						.findViewById(R.id.tv_one_title);
				// 时间
				holder.tv_one_timer = (TextView) v
						.findViewById(R.id.tv_one_timer);
				// 地点
				holder.tv_one_location = (TextView) v
						.findViewById(R.id.tv_one_location);
				// 参加
				holder.tv_join = (TextView) v.findViewById(R.id.tv_join);

				// 相对布局
				holder.rl_one_you = (RelativeLayout) v
						.findViewById(R.id.rl_one_you);
				// 我要参加
				holder.tv_one_you_json = (TextView) v
						.findViewById(R.id.tv_one_you_json);
				// 点赞
				holder.tv_one_dianzan_you = (TextView) v
						.findViewById(R.id.tv_one_dianzan_you);
				// 收藏
				holder.tv_one_shoucang_you = (TextView) v
						.findViewById(R.id.tv_one_shoucang_you);
				// 分享
				holder.tv_one_share_you = (TextView) v
						.findViewById(R.id.tv_one_share_you);

				// 相对布局
				holder.rl_one_me = (RelativeLayout) v.findViewById(R.id.rl_one_me);
				// 参加人数
				holder.tv_one_me_count = (TextView) v
						.findViewById(R.id.tv_one_me_count);
				// 修改活动
				holder.tv_one_me_update = (TextView) v
						.findViewById(R.id.tv_one_me_update);
				// 点赞
				holder.tv_one_dianzan_me = (TextView) v
						.findViewById(R.id.tv_one_dianzan_me);
				// 分享
				holder.tv_one_share_me = (TextView) v
						.findViewById(R.id.tv_one_share_me);

				// The holder is stored as the tag so that later reuse skips findViewById.
				v.setTag(holder);
			} else {
				holder = (OneHolder) v.getTag();

			}

			// position is an index into the adapter's list, not the ListView row. The ListView
			// wraps the adapter for the header, so row 1 maps to position 0.
			final ActivityBean activityBean = list.get(position);

			// 封面
			if (activityBean.image.contains(",")) {
				String[] split = activityBean.image.split(",");
				app.getImageLoader().displayImage(
						split[0] + "-activity", holder.iv_one_image);
			} else {
				app.getImageLoader().displayImage(
						activityBean.image + "-activity",
						holder.iv_one_image);
			}
			// 关键字
			if (TextUtils.isEmpty(activityBean.keywords)) {
				holder.tv_one_label.setVisibility(View.GONE);
			} else {
				holder.tv_one_label.setVisibility(View.VISIBLE);
				holder.tv_one_label.setText(activityBean.keywords);
			}

			// 加v
			if (activityBean.m_level.equals("1")) {
				holder.iv_is_v.setVisibility(View.VISIBLE);
			} else {
				holder.iv_is_v.setVisibility(View.GONE);
			}

			// 头像
			if (!TextUtils.isEmpty(activityBean.avatar_img)) {
				app.getImageLoader().displayImage(
						activityBean.avatar_img + "-avatar",
						holder.civ_one_header);
			} else {
				holder.civ_one_header.setImageResource(R.drawable.default_user_img);
			}

			// starttime is taken as seconds, and the 1000L factor makes the product a long in
			// milliseconds. The hour, in the device's default time zone, picks the prefix: hours 0
			// to 12 get 上午 and 13 to 23 get 下午, while the time itself stays in 24-hour HH:mm.
			SimpleDateFormat startTime;
			// 时间
			if (Integer.parseInt(new SimpleDateFormat("HH")
					.format(new Date(activityBean.starttime * 1000L))) <= 12) {
				startTime = new SimpleDateFormat("M 月 dd 日\t上午 HH:mm(活动开始时间)");
			} else {
				startTime = new SimpleDateFormat("M 月 dd 日\t下午 HH:mm(活动开始时间)");
			}

			holder.tv_one_timer.setText(startTime.format(new Date(
					activityBean.starttime * 1000L)));

			// joinEndTime is shown as it is. It is also compared with the fixed closed-sign-up
			// text further down to decide the expired state.
			holder.tv_timer.setText(activityBean.joinEndTime);

			// 昵称
			if(!TextUtils.isEmpty(activityBean.username)){
				holder.tv_nikename.setText(activityBean.username);
			}else{
				holder.tv_nikename.setText("未知");
			}

			// 标题
			holder.tv_one_title.setText(activityBean.subject);

			// 地址
			if (activityBean.city.contains(activityBean.province)) {
				holder.tv_one_location.setText(activityBean.city + " "
						+ activityBean.place);
			} else {
				holder.tv_one_location.setText(activityBean.province
						+ activityBean.city + " " + activityBean.place);
			}
			// 参与
			String source;
			// shengyu is the number of seats left: number 20 with applynumber 5 gives 15. When
			// number is "0", only the sign-up total is shown. Both fields are parsed in every
			// case, so both must be numeric.
			int shengyu = Integer.parseInt(activityBean.number)
					- Integer.parseInt(activityBean.applynumber);
			if ("0".equals(activityBean.number)) {
				source = "已报名 <font color='#34b694'>"
						+ activityBean.applynumber + "</font> 人";
			} else {
				source = "已报名 <font color='#34b694'>"
						+ activityBean.applynumber
						+ "</font> 人,仅剩 <font color='#34b694'>" + shengyu
						+ "</font> 席位";
			}
			holder.tv_join.setText(Html.fromHtml(source));

			// Rows with is_appoint hide both share buttons. INVISIBLE keeps their space, so the
			// layout doesn't shift.
			if(activityBean.is_appoint){
				holder.tv_one_share_you.setVisibility(View.INVISIBLE);
				holder.tv_one_share_me.setVisibility(View.INVISIBLE);
			}else{
				holder.tv_one_share_you.setVisibility(View.VISIBLE);
				holder.tv_one_share_me.setVisibility(View.VISIBLE);
			}
			// is_me picks the owner bar or the visitor bar, and only one is visible at a time.
			if (activityBean.is_me) {
				holder.rl_one_me.setVisibility(View.VISIBLE);
				holder.rl_one_you.setVisibility(View.GONE);

				// 点赞
				holder.tv_one_dianzan_me.setText(activityBean.goodnum);
				
				// The holder is copied into a final local so the anonymous listeners below can
				// capture it.
				final OneHolder holder1 = holder;

				holder.tv_one_dianzan_me
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dianzan(activityBean.id,
										holder1.tv_one_dianzan_me, activityBean);
							}
						});
				// The like icon is set from the bean on every bind because recycled rows keep the
				// previous row's icon.
				if (activityBean.isGood) {

					Drawable icon = getResources().getDrawable(
							R.drawable.icon_dianzan_y);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					holder.tv_one_dianzan_me.setCompoundDrawables(icon, null,
							null, null);
				} else {
					Drawable icon = getResources().getDrawable(
							R.drawable.icon_dianzan);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					holder.tv_one_dianzan_me.setCompoundDrawables(icon, null,
							null, null);
				}

				// 参加
				holder.tv_one_me_count.setText(activityBean.applynumber + "人参加");
				// Opens the list of people who joined this activity, keyed by aid.
				holder.tv_one_me_count
						.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
									
								Intent activityListIntent = new Intent(mContext, ActivityJoinDetails.class);
								activityListIntent.putExtra("aid", activityBean.id);
								startActivity(activityListIntent);

							}
						});
				// 修改活动
				if (activityBean.joinEndTime.equals("活动报名已截止")) {
					holder.tv_one_me_update.setText("活动过期");
					holder.tv_one_me_update
							.setBackgroundResource(R.drawable.one_fragment_huikuang);
					holder.tv_one_me_update.setTextColor(getResources().getColor(R.color.huihei));
					holder.tv_one_me_update.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							app.toast("活动已截止,无法修改");
						}
					});
					
				} else {
					holder.tv_one_me_update
					.setBackgroundResource(R.drawable.one_fragment_zikuang);
					holder.tv_one_me_update.setTextColor(getResources().getColor(R.color.zhuti));
					holder.tv_one_me_update.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
					
							// Editing is allowed only while applynumber is exactly "0". The extras
							// carry the current fields and the row position, with update set to
							// true.
							if (!activityBean.applynumber.equals("0")) {
								app.toast("有人报名了,不可修改");
							} else {
								app.toast("修改活动");
								Intent updateActivity = new Intent(mContext,
										PublishActivity.class);
								// 代表修改活动
								updateActivity.putExtra("update", true);
								updateActivity.putExtra("aid", activityBean.id);
								updateActivity.putExtra("is_cover",
										activityBean.is_cover);
								updateActivity.putExtra("image",
										activityBean.image);
								updateActivity.putExtra("title",
										activityBean.subject);
								updateActivity.putExtra("content",
										activityBean.content);
								updateActivity.putExtra("place",
										activityBean.place);

								updateActivity.putExtra("timer",
										activityBean.starttime);

								updateActivity.putExtra("position", position);

								startActivity(updateActivity);
							}
						}
					});
				}
				
			
			} else {
				holder.rl_one_you.setVisibility(View.VISIBLE);
				holder.rl_one_me.setVisibility(View.GONE);

				// 收藏
				final OneHolder holder1 = holder;

				// Favoriting goes through shoucang(), which updates this TextView and the bean
				// from the server's reply.
				holder.tv_one_shoucang_you
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								shoucang(activityBean.id,
										holder1.tv_one_shoucang_you,
										activityBean);
							}
						});
				if (activityBean.isFavorite) {
					Drawable icon = getResources().getDrawable(
							R.drawable.icon_shoucang_y);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					holder.tv_one_shoucang_you.setCompoundDrawables(icon, null,
							null, null);
				} else {
					Drawable icon = getResources().getDrawable(
							R.drawable.icon_shoucang);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					holder.tv_one_shoucang_you.setCompoundDrawables(icon, null,
							null, null);
				}

				// 点赞
				holder.tv_one_dianzan_you.setText(activityBean.goodnum);
				
				
				holder.tv_one_dianzan_you
						.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dianzan(activityBean.id,
										holder1.tv_one_dianzan_you, activityBean);
							}
						});

				if (activityBean.isGood) {
					Drawable icon = getResources().getDrawable(
							R.drawable.icon_dianzan_y);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					holder.tv_one_dianzan_you.setCompoundDrawables(icon, null,
							null, null);
				} else {
					Drawable icon = getResources().getDrawable(
							R.drawable.icon_dianzan);
					/// 这一步必须要做,否则不会显示.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					holder.tv_one_dianzan_you.setCompoundDrawables(icon, null,
							null, null);
				}

				// 参加

				holder.tv_one_you_json.setOnClickListener(new View.OnClickListener() {

					// Kept in the listener so the nested success callback can dismiss it. Each tap
					// replaces it, so success dismisses the dialog opened most recently from this
					// button.
					private AlertDialog dialog;

					@Override
					public void onClick(View v) {

						// The already-joined check runs before the login check, so a joined user
						// gets the toast even when logged out.
						if (activityBean.isApply) {
							app.toast("您已参加此活动");
							return;
						}
						if (!isLogin()) {
							return;
						}
						AlertDialog.Builder bulder = new AlertDialog.Builder(
								mContext);
						View view = View.inflate(mContext,
								R.layout.ppp_activity_join, null);
						final EditText et_activit_join_mobile = (EditText) view
								.findViewById(R.id.et_activit_join_mobile);
						TextView tv_activity_join_ok = (TextView) view
								.findViewById(R.id.tv_activity_join_ok);
						
						// The phone field is pre-filled with the saved account setting and can be
						// edited before sending.
						et_activit_join_mobile.setText(app.getSetting().getString("account", ""));
						
						tv_activity_join_ok
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										// Only an empty phone number is rejected here; its format
										// isn't checked.
										if (TextUtils.isEmpty(et_activit_join_mobile.getText().toString())) {
											app.toast("手机号码不能为空");
											return;
										}

										RequestParams params = new RequestParams();
										params.addBodyParameter(
												"token",
												app.getSetting().getString(
														"token", ""));
										params.addBodyParameter("aid",
												activityBean.id);
										params.addBodyParameter(
												"mobile",
												et_activit_join_mobile.getText()
														.toString());
										getNetData(
												"Api/Activity/activity_apply",
												params,
												new MyRequestCallBack(mContext) {

													@Override
													public void success(String info_data) {

														// Updates the captured row views and the bean, then
														// rebuilds the sign-up line the same way getView
														// does. With number "20" and applynumber "5",
														// applynumber becomes "6" and the line shows 6
														// joined and 14 seats left.
														app.toast("报名成功");
														holder1.tv_one_you_json
																.setBackgroundResource(R.drawable.one_fragment_huikuang);
														holder1.tv_one_you_json.setTextColor(getResources()
																.getColor(
																		R.color.huihei));
														holder1.tv_one_you_json.setText("已参加");
														activityBean.isApply = true;
														try {
															// Only reading phone is inside the try, so a reply
															// without it is logged and the rest still runs.
															JSONObject j = new JSONObject(info_data);
															activityBean.phone = j.getString("phone");
														} catch (JSONException e) {
															e.printStackTrace();
														}
														activityBean.applynumber = (Integer.parseInt(activityBean.applynumber) + 1)
																+ "";

														String source;
														if ("0".equals(activityBean.number)) {
															source = "已报名 <font color='#34b694'>"
																	+ activityBean.applynumber
																	+ "</font> 人";
														} else {
															int shengyu = Integer
																	.parseInt(activityBean.number)
																	- Integer.parseInt(activityBean.applynumber);
															source = "已报名 <font color='#34b694'>"
																	+ activityBean.applynumber
																	+ "</font> 人,仅剩 <font color='#34b694'>"
																	+ shengyu
																	+ "</font> 席位";
														}
						
														holder1.tv_join
																.setText(Html
																		.fromHtml(source));
														dialog.dismiss();
													}

													@Override
													public void error(
															String msg) {

													}
												});

									}
								});
						bulder.setCancelable(true);
						dialog = bulder.create();
						// The view is attached after create() with zero spacing on every side,
						// then the dialog is shown.
						dialog.setView(view, 0, 0, 0, 0);
						dialog.show();
					}

				});

			}

			// The join button's look comes from isApply on every bind, in both bars, so a recycled
			// row doesn't keep another row's state.
			if (activityBean.isApply) {
				holder.tv_one_you_json
						.setBackgroundResource(R.drawable.one_fragment_huikuang);
				holder.tv_one_you_json.setTextColor(getResources().getColor(
						R.color.huihei));
				holder.tv_one_you_json.setText("已参加");
			} else {
				holder.tv_one_you_json
						.setBackgroundResource(R.drawable.one_fragment_zikuang);
				holder.tv_one_you_json.setTextColor(getResources().getColor(
						R.color.zhuti));
				holder.tv_one_you_json.setText("我要参加");
			}

			// 如果过期
			if (activityBean.joinEndTime.equals("活动报名已截止")) {
				holder.tv_one_you_json
						.setBackgroundResource(R.drawable.one_fragment_huikuang);
				holder.tv_one_you_json.setTextColor(getResources().getColor(
						R.color.huihei));
				holder.tv_one_you_json.setText("已截止");
				holder.tv_one_you_json.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						app.toast("活动已结束,选择其他活动");
					}
				});
			}

			// Taps on the cover, title, time, location and sign-up line all open the details
			// screen for this bean and position.
			holder.iv_one_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterActivityDetails(activityBean, position);
				}
			});

			holder.iv_one_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterActivityDetails(activityBean, position);
				}
			});

			// Tapping the avatar or the nickname opens SpaceActivity with the creator's uid, but
			// only when isLogin() is true.
			holder.civ_one_header.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(isLogin()){
						Intent intent = new Intent(mContext, SpaceActivity.class);
						intent.putExtra("uid", activityBean.uid);
						mContext.startActivity(intent);
					}
				}
			});

			holder.tv_nikename.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(isLogin()){
						Intent intent = new Intent(mContext, SpaceActivity.class);
						intent.putExtra("uid", activityBean.uid);
						mContext.startActivity(intent);
					}
				}
			});

			// 标题
			holder.tv_one_title.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterActivityDetails(activityBean, position);
				}
			});

			// 时间
			holder.tv_one_timer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterActivityDetails(activityBean, position);
				}
			});

			// 位置
			holder.tv_one_location.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterActivityDetails(activityBean, position);
				}
			});

			// 参加
			holder.tv_join.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					enterActivityDetails(activityBean, position);
				}
			});

			// Sharing needs login, and it is refused for rows with is_appoint. ShareUtils receives
			// the subject, id, content and a base address that ends in aid=.
			holder.tv_one_share_you.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(isLogin()){
						if (!activityBean.is_appoint) {
							ShareUtils
							.showShare(
									mContext,
									false,
									activityBean.subject,
									activityBean.id,
									activityBean.content,
									"http://www.share-site.example/index/aView?aid=");
						} else {
							app.toast("指定粉丝不可以分享");
						}
					}
					
				}
			});

			holder.tv_one_share_me.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(isLogin()){
							if (!activityBean.is_appoint) {
								ShareUtils
								.showShare(
										mContext,
										false,
										activityBean.subject,
										activityBean.id,
										activityBean.content,
										"http://www.share-site.example/index/aView?aid=");
							} else {
								app.toast("指定粉丝不可以分享");
							}	
						}
				}
			});

			// The row is returned with every view and listener bound to this position's bean.
			return v;
		}

	}

	/**
	 * Caches a row's child views, found once when it is inflated, so rebinding avoids
	 * findViewById. Fields ending in _you belong to the visitor bar and fields ending in _me to
	 * the owner bar.
	 */
	private class OneHolder {
		// 标签
		public TextView tv_one_label;

		// 封面照片
		public ImageView iv_one_image;

		// 加V图像
		public ImageView iv_is_v;

		/**
		 * Shows joinEndTime as it is.
		 */
		public TextView tv_timer;

		// 头像
		public CircleImageView civ_one_header;
		// 昵称
		public TextView tv_nikename;
		// 标题
		public TextView tv_one_title;
		// 时间
		public TextView tv_one_timer;
		// 地点
		public TextView tv_one_location;
		// 参加
		public TextView tv_join;
		// 相对布局
		public RelativeLayout rl_one_you;
		
		// 我要参加
		public TextView tv_one_you_json;
		// 点赞
		public TextView tv_one_dianzan_you;
		// 收藏
		public TextView tv_one_shoucang_you;
		// 分享
		public TextView tv_one_share_you;

		// 相对布局
		public RelativeLayout rl_one_me;
		// 参加人数
		public TextView tv_one_me_count;
		// 修改活动
		public TextView tv_one_me_update;
		// 点赞
		public TextView tv_one_dianzan_me;
		// 分享
		public TextView tv_one_share_me;

	}

	@OnClick({R.id.iv_right,R.id.iv_back,R.id.iv_search_null})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			iv_back.setVisibility(View.INVISIBLE);
			et_scan.setText("");
			// The list starts again from the first page.
			pager = 1;
			refresh("");
			break;
		case R.id.iv_search_null:
			iv_back.setVisibility(View.INVISIBLE);
			pager = 1;
			et_scan.setText("");
			refresh("");
			break;
		case R.id.iv_right:
			if(isLogin()){

				//取消小红点
				app.getSetting().edit().putBoolean("isRead",false).commit();
				Intent message = new Intent(mContext,MessageActivity.class);
				startActivity(message);
			}
			break;
		default:
			break;
		}

	}

}

/*
 * Shows one user's posts in a pull-to-refresh list: it loads them page by page from
 * "api/say/getUidSay" and lets the viewer like a post, add a comment or open its images.
 * addListener reads the required uid extra, wires refresh and scroll-to-end paging, then starts
 * the first load through getNetData, which holds the page counter and the shared mGaoCircleBeans
 * list. GaoCircleAdapter draws each post from that list and calls back into showCommentPPP and
 * imageBrower. The comment popup appends the server's reply to the same list and refreshes the
 * adapter, so every view reads one list.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.publish.PublishSayActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.CircleComment;
import com.lanvevia.bean.json.GaoCircleBean;
import com.lanvevia.utils.FunctionUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.NoScollerGridView;
import com.lanvevia.widght.RoundAngleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaoCircleDetailsActivity extends BaseActivity {

	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.iv_info_null)
	ImageView iv_info_null;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.lv_gao_circle)
	ListView lv_gao_circle;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.iv_publish)
	ImageView iv_publish;
	/**
	 * Created on the first successful load and reused afterwards, so later pages only need
	 * notifyDataSetChanged.
	 */
	private GaoCircleAdapter mGaoCircleAdapter;
	/**
	 * Holds every loaded post in display order; it is cleared only when a first-page response
	 * arrives, so old rows stay visible until new data replaces them.
	 */
	private List<GaoCircleBean> mGaoCircleBeans = new ArrayList<GaoCircleBean>();
	/**
	 * Number of the last page requested; getNetData pre-increments it, so 0 means no page has been
	 * requested yet.
	 */
	private int page = 0;
	@ViewInject(R.id.swipe_gao)
	SwipeRefreshLayout swipe_gao;
	private String uid;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.four_gao_circle);
	}

	@Override
	protected void addListener() {
		super.addListener();
		startAnimation(iv_load_image);
		// The isPublish extra decides whether the publish button is shown; INVISIBLE keeps its
		// layout space when hidden.
		if (getIntent().getBooleanExtra("isPublish", false)) {
			iv_publish.setVisibility(View.VISIBLE);
		} else {
			iv_publish.setVisibility(View.INVISIBLE);
		}
		uid = getIntent().getStringExtra("uid");
		// Without a uid nothing can be loaded, so the screen shows a toast and closes before any
		// listener is set or request is sent.
		if (TextUtils.isEmpty(uid)) {
			app.toast("传递参数错误,请传递uid");
			outFinsh();
		} else {
			swipe_gao.setColorScheme(android.R.color.holo_red_dark,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_orange_dark);
			swipe_gao
					.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							// 下拉刷新，清空集合页面，读取第一页数据
							page = 0;
							getNetData();
						}
					});
			lv_gao_circle.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true while refreshing consumes the touch, so the list cannot be
					// scrolled or tapped until the refresh ends.
					return swipe_gao.isRefreshing();
				}
			});
			lv_gao_circle.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					MLog.d(TAG, scrollState + "");
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// 闲置状态
						int lastVisiblePosition = lv_gao_circle
								.getLastVisiblePosition();
						// Paging starts only when scrolling stops with the last row in view; with
						// 10 rows, a last visible position of 9 requests the next page.
						if (lastVisiblePosition == lv_gao_circle.getCount() - 1) {
							getNetData();
						}
						MLog.d(TAG, "ListView闲置");
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						// 滚动
						MLog.d(TAG, "ListView开始");
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						// 抛物线滚动
						MLog.d(TAG, "ListView快速");
						break;
					}
				}
	
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
			// Initial load; page goes from 0 to 1 here.
			getNetData();
		}
	}

	@Override
	protected void initDate() {
	}

	private void getNetData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("uid", uid);
		// Pre-increment sends the new value: page 0 becomes 1 on the first call, then 2, 3 and so
		// on.
		params.addBodyParameter("page", (++page) + "");
		newNetData("api/say/getUidSay", params,
				new MyRequestCallBack(mActivity, true, true) {

					@Override
					public void success(String all_data) {
						// Any successful response hides the loading content area.
						rl_content.setVisibility(View.GONE);
						// Page 1 means a fresh load or a refresh, so earlier posts are dropped
						// before the new ones are appended.
						if (page == 1) {
							mGaoCircleBeans.clear();
							if (mGaoCircleAdapter != null) {
								mGaoCircleAdapter.notifyDataSetChanged();
							}
						}
						try {
							JSONObject jsonObject = new JSONObject(all_data);
							tv_title.setText(jsonObject.getString("message"));
							JSONArray jsonArray = new JSONArray(
									jsonObject.getString("info_data"));
							for (int i = 0; i < jsonArray.length(); i++) {
								// Each array element is turned back into JSON text and parsed into
								// a bean by JsonUtils, in server order.
								GaoCircleBean parseJson = (GaoCircleBean) JsonUtils.fromJson(jsonArray.get(i).toString(),GaoCircleBean.class);
								mGaoCircleBeans.add(parseJson);
							}
							if (mGaoCircleAdapter == null) {
								mGaoCircleAdapter = new GaoCircleAdapter(mActivity, mGaoCircleBeans);
								lv_gao_circle.setAdapter(mGaoCircleAdapter);
							} else {
								mGaoCircleAdapter.notifyDataSetChanged();
							}
							swipe_gao.setRefreshing(false);
							// The empty placeholder shows only when the first page has no posts; a
							// later empty page just means the end was reached, and the placeholder
							// stays hidden.
							if (page == 1 && jsonArray.length() == 0) {
								iv_info_null.setVisibility(View.VISIBLE);
							} else {
								iv_info_null.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							// A malformed response still stops the refresh spinner, but the list
							// is left as it was.
							swipe_gao.setRefreshing(false);
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Builds a new comment popup on each call and stores it in the shared fields; rid is the post
	 * id sent to the server and positon is the post's index in mGaoCircleBeans, used to attach the
	 * new reply.
	 */
	protected void showCommentPPP(final String rid, final int positon) {
		View v = View.inflate(mActivity, R.layout.ppp_comment, null);
		et_comment_content = (EditText) v.findViewById(R.id.et_comment_content);
		tv_send = (TextView) v.findViewById(R.id.tv_send_comment_content);
		commentPPP = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is refused locally and no request is made.
				if (TextUtils.isEmpty(et_comment_content.getText().toString())) {
					app.toast("评论内容不能为空");
				} else {
					RequestParams params = new RequestParams();
					params.addBodyParameter("token", app.getSetting().getString("token", ""));
					params.addBodyParameter("rid", rid);
					params.addBodyParameter("reply_content", et_comment_content.getText().toString());
					newNetData("api/say/sayReply", params, new MyRequestCallBack(mActivity) {
						@Override
						public void success(String info_data) {
							app.toast("评论");
							CircleComment parseJson = (CircleComment) JsonUtils.fromJson(info_data,CircleComment.class);
							// Appends the server-returned reply to that post's reply list; the
							// adapter rebuilds the reply rows on refresh, so the new comment
							// appears without reloading.
							mGaoCircleBeans.get(positon).reply_datas.add(parseJson);
							mGaoCircleAdapter.notifyDataSetChanged();
							FunctionUtils.HideKeyboard(et_comment_content);
							commentPPP.dismiss();
						}
					});
				}
			}
		});
		commentPPP.setFocusable(true);
		// A transparent background, together with setOutsideTouchable, lets a tap outside close
		// the popup.
		ColorDrawable cd = new ColorDrawable(0x0000);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Dims the whole activity window to 40% opacity while the popup is open; the dismiss
		// listener below sets it back to 1.
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		commentPPP.setBackgroundDrawable(cd);
		commentPPP.setOutsideTouchable(true);
		// Anchored on the layout's R.id.v view at the bottom-right corner with no offset.
		commentPPP.showAtLocation((View) findViewById(R.id.v), Gravity.BOTTOM
				| Gravity.RIGHT, 0, 0);
		commentPPP.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1f;
				getWindow().setAttributes(lp);
			}
		});
	}

	/**
	 * Opens the full-screen pager on the tapped image, passing the post's whole URL list and the
	 * index to start from.
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		Intent intent = new Intent(mActivity, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}

	@Override
	@OnClick({ R.id.iv_back, R.id.iv_publish })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.iv_publish:
			Intent intent = new Intent(mActivity, PublishSayActivity.class);
			inActivity(intent, true);
			break;
		}
	}

	/**
	 * Adapter for the post rows; each row is bound from the bean at its position, and its click
	 * handlers reach back into the activity for commenting, liking and image viewing.
	 */
	private class GaoCircleAdapter extends LVBaseAdapter<GaoCircleBean> {
		public GaoCircleAdapter(Context context, List<GaoCircleBean> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			final GaoCircleHolder finalHolder;
			final GaoCircleBean gaoCircleBean = list.get(position);
			// A recycled row already holds its view holder in the tag, so its child views are
			// found only once, when the row is first inflated.
			if (v != null) {
				finalHolder = (GaoCircleHolder) v.getTag();
			} else {
				finalHolder = new GaoCircleHolder();
				v = View.inflate(mActivity, R.layout.item_gao_ciecle, null);
				finalHolder.civ_header = (CircleImageView) v
						.findViewById(R.id.civ_header);
				finalHolder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v);
				finalHolder.ll_gao_ciecle = (LinearLayout) v
						.findViewById(R.id.ll_gao_ciecle);
				finalHolder.tv_nickname = (TextView) v
						.findViewById(R.id.tv_nickname);
				finalHolder.tv_timer = (TextView) v.findViewById(R.id.tv_timer);
				finalHolder.tv_content = (TextView) v
						.findViewById(R.id.tv_content);
				finalHolder.nsgv_image = (NoScollerGridView) v
						.findViewById(R.id.nsgv_gao_ciecle_image);
				finalHolder.tv_love = (TextView) v.findViewById(R.id.tv_love);
				finalHolder.tv_comment = (TextView) v
						.findViewById(R.id.tv_comment);
				finalHolder.tv_location = (TextView) v
						.findViewById(R.id.tv_location);
				v.setTag(finalHolder);
			}
			// The "-avatar" suffix is added to the stored URL before loading; an empty avatar
			// falls back to the default image.
			if (!TextUtils.isEmpty(gaoCircleBean.avatar_img)) {
				app.getImageLoader().displayImage(
						gaoCircleBean.avatar_img + "-avatar",
						finalHolder.civ_header);
			} else {
				finalHolder.civ_header.setImageResource(R.drawable.default_avatar);
			}
			// Only a level of "1" shows the badge icon; any other value hides it.
			if (gaoCircleBean.m_level.equals("1")) {
				finalHolder.iv_is_v.setVisibility(View.VISIBLE);
			} else {
				finalHolder.iv_is_v.setVisibility(View.GONE);
			}
			finalHolder.tv_nickname.setText(gaoCircleBean.username);
			finalHolder.tv_timer.setText(gaoCircleBean.dateline);
			if (!TextUtils.isEmpty(gaoCircleBean.content)) {
				finalHolder.tv_content.setVisibility(View.VISIBLE);
				finalHolder.tv_content.setText(gaoCircleBean.content);
			} else {
				finalHolder.tv_content.setVisibility(View.GONE);
			}
			// The images field is a comma-separated URL list with empty entries dropped, so "a,,b"
			// gives two images and "" gives none, which hides the grid.
			String[] images = gaoCircleBean.images.split(",");
			List<String> imageList = new ArrayList<String>();
			for (String string : images) {
				if (!TextUtils.isEmpty(string)) {
					imageList.add(string);
				}
			}
			if (imageList.size() > 0) {
				finalHolder.nsgv_image.setVisibility(View.VISIBLE);
				// A new image adapter is set on each bind, so a recycled row never keeps the
				// previous post's pictures.
				finalHolder.nsgv_image.setAdapter(new ImageAdapter(
						mActivity, imageList));
			} else {
				finalHolder.nsgv_image.setVisibility(View.GONE);
			}
			finalHolder.tv_love.setText((gaoCircleBean.good_num));
			// The location view is shown when place is present and hidden otherwise, so a
			// recycled row that once hid it shows it again for a post with a place.
			if (!TextUtils.isEmpty(gaoCircleBean.place)) {
				finalHolder.tv_location.setVisibility(View.VISIBLE);
				finalHolder.tv_location.setText(gaoCircleBean.place);
			} else {
				finalHolder.tv_location.setVisibility(View.GONE);
			}
			finalHolder.tv_comment.setText((gaoCircleBean.reply_num));
			finalHolder.tv_comment.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses this post's id and row position; both are captured when the row is
					// bound.
					showCommentPPP(gaoCircleBean.id, position);
				}
			});
			// The heart icon is set on every bind in both branches, so a recycled row never shows
			// another post's like state.
			if (gaoCircleBean.isGood) {
				Drawable icon = getResources().getDrawable(
						R.drawable.icon_xin_y);
				// 这一步必须要做,否则不会显示.
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				finalHolder.tv_love.setCompoundDrawables(icon, null, null, null);
			} else {
				Drawable icon = getResources().getDrawable(
						R.drawable.icon_xin_n);
				// 这一步必须要做,否则不会显示.
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				finalHolder.tv_love.setCompoundDrawables(icon, null, null, null);
			}
			finalHolder.tv_love.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A post already liked gets only a toast; otherwise a praise request is sent
					// with type "2".
					if (gaoCircleBean.isGood) {
						app.toast("您已赞过");
					} else {
						RequestParams params = new RequestParams();
						params.addBodyParameter("token", app.getSetting().getString("token", ""));
						params.addBodyParameter("aid", gaoCircleBean.id);
						params.addBodyParameter("type", "2");
						newNetData("Api/Activity/praise", params,
								new MyRequestCallBack(mActivity) {
									@Override
									public void success(String info_data) {
										app.toast("点赞成功");
										Drawable icon = getResources().getDrawable(R.drawable.icon_xin_y);
										// 这一步必须要做,否则不会显示.
										icon.setBounds(0, 0, icon.getMinimumWidth(),icon.getMinimumHeight());
										finalHolder.tv_love.setCompoundDrawables(icon, null, null, null);
										// Shows the stored count plus one, so "4" becomes "5"; the
										// number comes from good_num as it was when the row was
										// bound.
										finalHolder.tv_love.setText((""+ (Integer.parseInt(gaoCircleBean.good_num) + 1)));
									}
								});
					}
				}
			});
			// Recycled rows still hold the previous post's reply views, so they are removed before
			// this post's replies are added.
			finalHolder.ll_gao_ciecle.removeAllViews();
			for (int i = 0; i < gaoCircleBean.reply_datas.size(); i++) {
				// Copies the loop index into a final local so each click listener keeps its own
				// reply index.
				final int temp = i;
				TextView tv = new TextView(mActivity);
				tv.setTextSize(12.0f);
				// HTML is used to colour the replier's name dark and the reply text grey within a
				// single TextView.
				tv.setText(Html.fromHtml("<font color='#3e3a39'>"
						+ gaoCircleBean.reply_datas.get(i).username
						+ "</font><font color='#a7a7a7'>　: "
						+ gaoCircleBean.reply_datas.get(i).reply_content
						+ "</font>"));
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, SpaceActivity.class);
						// Tapping a reply opens the replier's space page, using that reply's uid.
						intent.putExtra("uid", gaoCircleBean.reply_datas.get(temp).uid);
						inActivity(intent, false);
					}
				});
				finalHolder.ll_gao_ciecle.addView(tv);
			}
			return v;
		}
	}

	/**
	 * Caches one post row's child views so getView does not look them up again when a row is
	 * reused.
	 */
	private class GaoCircleHolder {
		public CircleImageView civ_header;
		public ImageView iv_is_v;
		public LinearLayout ll_gao_ciecle;
		public TextView tv_nickname;
		public TextView tv_timer;
		public TextView tv_content;
		public NoScollerGridView nsgv_image;
		public TextView tv_love;
		public TextView tv_comment;
		public TextView tv_location;
	}

	/**
	 * Grid adapter for a post's thumbnails; each cell loads the "-small" version of its URL and
	 * opens the pager on tap.
	 */
	private class ImageAdapter extends LVBaseAdapter<String> {
		public ImageAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled cell is reused, but the image view is looked up and rebound each time
			// because the URL differs by position.
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.item_details_image_picture, null);
			}
			RoundAngleImageView riv = (RoundAngleImageView) convertView
					.findViewById(R.id.riv_comment_image);
			app.getImageLoader().displayImage(list.get(position) + "-small",riv);
			riv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes this adapter's whole list and the tapped position, so the pager can
					// swipe through all of the post's images.
					imageBrower(position, (ArrayList<String>) list);
				}
			});
			return convertView;
		}

	}

	/**
	 * Popup state shared between showCommentPPP and its callbacks; each call to showCommentPPP
	 * replaces all three fields.
	 */
	private PopupWindow commentPPP;
	private EditText et_comment_content;
	private TextView tv_send;
}

/*
 * Shows a paged, pull-to-refresh feed of posts from "Api/Say/lists", where each row carries an
 * avatar, text, an image grid, likes and recent comments. addListener makes the first request, and
 * getNetData advances the shared page counter before each request. A response for page 1 clears
 * mGaoCircleBeans before appending; later pages append. The adapter is built on the first
 * non-empty response and is notified on later ones. Stopping a scroll on the last row requests the
 * next page, and a swipe refresh resets the counter. The comment popup posts a reply and appends
 * the returned comment to the bean at the tapped position.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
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

/**
 * 高圈
 */
public class GaoCircleActivity extends BaseActivity {

	/**
	 * Passed to startAnimation before the first request; the rows live in lv_gao_circle inside
	 * swipe_gao, and rl_content is hidden once any response succeeds.
	 */
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.lv_gao_circle)
	ListView lv_gao_circle;
	@ViewInject(R.id.swipe_gao)
	SwipeRefreshLayout swipe_gao;
	private GaoCircleAdapter mGaoCircleAdapter;
	/**
	 * Mutated in place by getNetData and showCommentPPP, each time followed by
	 * notifyDataSetChanged on the adapter built from it; indexes here are list view positions.
	 */
	private List<GaoCircleBean> mGaoCircleBeans = new ArrayList<GaoCircleBean>();
	/**
	 * Last page number requested; 0 means none yet, and the pre-increment in getNetData turns it
	 * into 1 for the first request.
	 */
	private int page = 0;
	private TextView tv_send;
	private EditText et_comment_content;
	/**
	 * The popup and its two views are rebuilt on every showCommentPPP call, so these fields always
	 * refer to the latest popup.
	 */
	private PopupWindow commentPPP;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.four_gao_circle);
	}

	@Override
	protected void initDate() {
	}

	@Override
	protected void addListener() {
		// The first page is requested here, once the base listeners are in place, rather than in
		// initDate.
		super.addListener();
		startAnimation(iv_load_image);
		getNetData();
		lv_gao_circle.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					int lastVisiblePosition = lv_gao_circle.getLastVisiblePosition();
					// Loads more only when the scroll stops with the last bean on screen: with 10
					// beans, a last visible position of 9 triggers a request for page + 1.
					if (lastVisiblePosition == mGaoCircleBeans.size() - 1) {
						getNetData();
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		swipe_gao.setColorScheme(android.R.color.holo_red_dark, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_orange_dark);
		swipe_gao.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// getNetData() increments before requesting, so this loads page 1
				page = 0;
				getNetData();
			}
		});
	}

	/**
	 * 获取网络数据
	 */
	private void getNetData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		// Pre-increments the shared counter: after a refresh sets it to 0, this sends "1"; the
		// next scroll load sends "2".
		params.addBodyParameter("page", "" + ++page);
		newNetData("Api/Say/lists", params, new MyRequestCallBack(mActivity, false, true) {
			@Override
			public void success(String info_data) {
				// Page 1 means a first load or a refresh, so old posts are dropped before
				// appending, and the adapter is told at once in case the array below turns out
				// empty.
				if (page == 1) {
					mGaoCircleBeans.clear();
					if (mGaoCircleAdapter != null) {
						mGaoCircleAdapter.notifyDataSetChanged();
					}
				}
				swipe_gao.setRefreshing(false);
				try {
					JSONArray jsonArray = new JSONArray(info_data);
					// An empty array appends nothing; the counter stays advanced, so the next
					// bottom scroll asks for the page after it.
					if (jsonArray.length() == 0) {
						rl_content.setVisibility(View.GONE);
						return;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						mGaoCircleBeans.add(JsonUtils.fromJson(jsonArray.get(i).toString(), GaoCircleBean.class));
					}
					// The adapter is created lazily from the shared list on the first non-empty
					// page and only notified afterwards.
					if (mGaoCircleAdapter == null) {
						mGaoCircleAdapter = new GaoCircleAdapter(mActivity, mGaoCircleBeans);
						lv_gao_circle.setAdapter(mGaoCircleAdapter);
					} else {
						mGaoCircleAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					// On a parse error, beans already added from earlier elements stay in the
					// list, and rl_content is still hidden below.
					e.printStackTrace();
				}
				rl_content.setVisibility(View.GONE);
			}
		});
	}

	@OnClick({ R.id.iv_back, R.id.iv_publish })
	@Override
	public void onClick(View v) {
		// The back button finishes through outFinsh; the publish button opens PublishSayActivity
		// through inActivity.
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		// 发表
		case R.id.iv_publish:
			inActivity(new Intent(mActivity, PublishSayActivity.class), true);
			break;
		default:
			break;
		}
	}

	/**
	 * Binds one GaoCircleBean per row, with click handlers for avatar, like, comment and each
	 * listed reply.
	 */
	private class GaoCircleAdapter extends LVBaseAdapter<GaoCircleBean> {

		public GaoCircleAdapter(Context context, List<GaoCircleBean> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			final GaoCircleHolder holder;
			// A recycled row keeps its holder in the tag and still shows the previous bean, so
			// every view below is set on both branches.
			if (v != null) {
				holder = (GaoCircleHolder) v.getTag();
			} else {
				holder = new GaoCircleHolder();
				v = View.inflate(mActivity, R.layout.item_gao_ciecle, null);

				holder.civ_header = (CircleImageView) v.findViewById(R.id.civ_header);
				holder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v);
				holder.ll_gao_ciecle = (LinearLayout) v.findViewById(R.id.ll_gao_ciecle);
				holder.tv_nickname = (TextView) v.findViewById(R.id.tv_nickname);
				holder.tv_timer = (TextView) v.findViewById(R.id.tv_timer);
				holder.tv_content = (TextView) v.findViewById(R.id.tv_content);
				holder.nsgv_image = (NoScollerGridView) v.findViewById(R.id.nsgv_gao_ciecle_image);
				holder.tv_love = (TextView) v.findViewById(R.id.tv_love);
				holder.tv_comment = (TextView) v.findViewById(R.id.tv_comment);
				holder.tv_location = (TextView) v.findViewById(R.id.tv_location);

				v.setTag(holder);
			}
			final GaoCircleBean gaoCircleBean = list.get(position);
			// 头像
			if (!TextUtils.isEmpty(gaoCircleBean.avatar_img)) {
				// With no avatar the header shows the default picture.
				app.getImageLoader().displayImage(gaoCircleBean.avatar_img, holder.civ_header);
			} else {
				// With no avatar the header shows the default picture.
				holder.civ_header.setImageResource(R.drawable.default_avatar);
			}
			// 点击头像
			holder.civ_header.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the poster's space page, keyed by the bean's uid.
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", gaoCircleBean.uid);
					inActivity(intent, false);
				}
			});
			// V
			if (gaoCircleBean.m_level.equals("1")) {
				holder.iv_is_v.setVisibility(View.VISIBLE);
			} else {
				holder.iv_is_v.setVisibility(View.GONE);
			}
			// 呢称
			holder.tv_nickname.setText(gaoCircleBean.username);
			// 时间
			holder.tv_timer.setText(gaoCircleBean.dateline);
			// 内容
			if (!TextUtils.isEmpty(gaoCircleBean.content)) {
				holder.tv_content.setVisibility(View.VISIBLE);
				holder.tv_content.setText(gaoCircleBean.content);
			} else {
				holder.tv_content.setVisibility(View.GONE);
			}

			// 图片
			String[] images = gaoCircleBean.images.split(",");
			final List<String> imageList = new ArrayList<String>();
			for (String element : images) {
				if (!TextUtils.isEmpty(element)) {
					imageList.add(element + "-activity");
				}
			}
			if (imageList.size() > 0) {
				holder.nsgv_image.setVisibility(View.VISIBLE);
				// A fresh ImageAdapter is set on every bind, so a recycled grid never keeps the
				// previous post's images.
				holder.nsgv_image.setAdapter(new ImageAdapter(mActivity, imageList));
			} else {
				holder.nsgv_image.setVisibility(View.GONE);
			}

			// 喜欢数

			holder.tv_love.setText(gaoCircleBean.good_num);
			// 位置
			if (!TextUtils.isEmpty(gaoCircleBean.place)) {
				holder.tv_location.setVisibility(View.VISIBLE);
				holder.tv_location.setText(gaoCircleBean.place);
			} else {
				holder.tv_location.setVisibility(View.GONE);
			}
			// 评论数
			holder.tv_comment.setText(gaoCircleBean.reply_num);
			// 点击评论
			holder.tv_comment.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row position is what the popup's success callback uses to find the bean
					// that gets the new comment.
					showCommentPPP(gaoCircleBean.id, position);
				}
			});
			// isGood is read from the bean, which the praise callback below sets, so a redraw keeps
			// the liked icon and refuses a second tap.
			if (gaoCircleBean.isGood) {
				// "喜欢"图标
				Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_xin_y);
				rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
				holder.tv_love.setCompoundDrawables(rightDrawable, null, null, null);
			} else {
				// "喜欢"图标
				Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_xin_n);
				rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(), rightDrawable.getMinimumHeight());
				holder.tv_love.setCompoundDrawables(rightDrawable, null, null, null);
			}
			// 点击喜欢
			holder.tv_love.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (gaoCircleBean.isGood) {
						app.toast("您已赞过");
					} else {
						// The like is sent with type "2" and the post id as aid; the icon and
						// count change only after the server answers success.
						RequestParams params = new RequestParams();
						params.addBodyParameter("token", app.getSetting().getString("token", ""));
						params.addBodyParameter("aid", gaoCircleBean.id);
						params.addBodyParameter("type", "2");
						newNetData("Api/Activity/praise", params, new MyRequestCallBack(mActivity) {
							@Override
							public void success(String info_data) {
								app.toast("点赞成功");
								// "喜欢"图标
								Drawable rightDrawable = getResources().getDrawable(R.drawable.icon_xin_y);
								rightDrawable.setBounds(0, 0, rightDrawable.getMinimumWidth(),
										rightDrawable.getMinimumHeight());
								holder.tv_love.setCompoundDrawables(rightDrawable, null, null, null);
								// The like is kept in the bean, so a redraw of the row shows it.
								// parseInt throws if good_num is not an integer string.
								gaoCircleBean.isGood = true;
								// Example: good_num "5" becomes "6" and is shown at once.
								gaoCircleBean.good_num = "" + (Integer.parseInt(gaoCircleBean.good_num) + 1);
								holder.tv_love.setText(gaoCircleBean.good_num);
							}
						});
					}
				}
			});
			// 移除所有评论
			holder.ll_gao_ciecle.removeAllViews();
			// 评论
			for (int i = 0; i < gaoCircleBean.reply_datas.size(); i++) {
				// Copies the loop index so the click listener can look up this reply's uid later.
				final int temp = i;
				TextView tv = new TextView(mActivity);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				tv.setPadding(0, 0, 0, 10);
				// The commenter's name is shown in dark grey, followed by a colon and the reply
				// text in light grey.
				tv.setText(
						Html.fromHtml("<font color='#3e3a39'>" + gaoCircleBean.reply_datas.get(i).username
								+ "</font><font color='#a7a7a7'>: " + gaoCircleBean.reply_datas.get(i).reply_content
								+ "</font>"));
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity, SpaceActivity.class);
						intent.putExtra("uid", gaoCircleBean.reply_datas.get(temp).uid);
						inActivity(intent, false);
					}
				});
				holder.ll_gao_ciecle.addView(tv);
			}
			return v;
		}
	}

	/**
	 * Caches a row's views so findViewById runs only when a row is first inflated.
	 */
	private class GaoCircleHolder {
		public CircleImageView civ_header;
		public ImageView iv_is_v;
		public LinearLayout ll_gao_ciecle;
		public TextView tv_nickname;
		public TextView tv_timer;
		public TextView tv_content;
		public TextView tv_comment;
		public TextView tv_location;
		public NoScollerGridView nsgv_image;
		public TextView tv_love;
	}

	/**
	 * Feeds a post's image grid with one thumbnail per URL; a tap opens the pager at that
	 * thumbnail's index with the whole list.
	 */
	private class ImageAdapter extends LVBaseAdapter<String> {
		public ImageAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Only the layout is reused; the image and click listener are set again for each
				// position.
				convertView = View.inflate(mActivity, R.layout.item_details_image_picture, null);
			}
			RoundAngleImageView riv = (RoundAngleImageView) convertView.findViewById(R.id.riv_comment_image);
			app.getImageLoader().displayImage(list.get(position), riv);
			riv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					imageBrower(position, (ArrayList<String>) list);
				}
			});
			return convertView;
		}
	}

	/**
	 * 评论弹窗
	 */
	protected void showCommentPPP(final String id, final int positon) {
		// A fresh popup is inflated per call, and the send listener closes over this post's id and
		// row position.
		final View vv = View.inflate(mActivity, R.layout.ppp_comment, null);
		et_comment_content = (EditText) vv.findViewById(R.id.et_comment_content);
		tv_send = (TextView) vv.findViewById(R.id.tv_send_comment_content);
		commentPPP = new PopupWindow(vv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 评论内容
				if (TextUtils.isEmpty(et_comment_content.getText().toString())) {
					app.toast("评论内容不能为空");
				} else {
					RequestParams params = new RequestParams();
					params.addBodyParameter("token", app.getSetting().getString("token", ""));
					params.addBodyParameter("rid", id);
					params.addBodyParameter("reply_content", et_comment_content.getText().toString());
					newNetData("api/say/sayReply", params, new MyRequestCallBack(mActivity) {
						@Override
						public void success(String info_data) {
							app.toast("评论");
							// The server returns the new comment, which is appended to the bean at
							// the tapped position; notifying redraws that row with it, and
							// dismissing triggers the listener that restores the window's alpha.
							CircleComment parseJson = JsonUtils.fromJson(info_data, CircleComment.class);
							mGaoCircleBeans.get(positon).reply_datas.add(parseJson);
							mGaoCircleAdapter.notifyDataSetChanged();
							FunctionUtils.HideKeyboard(vv);
							commentPPP.dismiss();
						}
					});
				}
			}
		});
		// Focusable lets the EditText take keyboard input; with a transparent background and
		// outside touch enabled, a tap outside the popup dismisses it.
		commentPPP.setFocusable(true);
		ColorDrawable cd = new ColorDrawable(0);
		// Dims the activity window to 0.4 while the popup is open; onDismiss puts alpha back to
		// 1.0, so every way of closing undoes it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
		commentPPP.setBackgroundDrawable(cd);
		commentPPP.setOutsideTouchable(true);
		// Anchored to the view R.id.v and pinned to the bottom right with no offset.
		commentPPP.showAtLocation((View) findViewById(R.id.v), Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
		commentPPP.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, whether after a send or after an outside tap, and also
				// hides the keyboard.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
				FunctionUtils.HideKeyboard(vv);
			}
		});
	}

	/**
	 * 图片浏览
	 */
	protected void imageBrower(int position, ArrayList<String> urls2) {
		// ImagePagerActivity receives the URL list as "image_urls" and the starting index as
		// "image_index".
		Intent intent = new Intent(mActivity, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls2);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}
}

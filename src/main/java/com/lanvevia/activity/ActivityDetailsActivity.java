/*
 * Shows one activity's detail page: an auto-advancing image carousel with indicator dots, title,
 * start time, location, seat counts, organiser, description, a paged comment list, and buttons to
 * like, favourite, join, edit, share or report. The activity comes either from a bean in the
 * launching intent or, when an "aid" extra is present, from a detail request. Both paths post
 * message 100 to mHandler, which sets the like label and calls showDetails to bind everything.
 * Comments load in pages through requestComment: page one on refresh, and the next page when the
 * scroll view reaches its bottom after a finger lift. Join, like and favourite change activityBean
 * in place, and setResultValue hands the bean and its list position back to the caller on leaving.
 */
package com.lanvevia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.publish.PublishActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.ActivityBean;
import com.lanvevia.bean.json.ActivityCommentBean;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.utils.ShareUtils;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.MyScrollView;
import com.lanvevia.widght.MyScrollView.ScrollBottomListener;
import com.lanvevia.widght.NoScollerGridView;
import com.lanvevia.widght.NoScollerListView;
import com.lanvevia.widght.RoundAngleImageView;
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

/**
 * Also serves as the carousel's page listener, so that onPageSelected can move the indicator dot.
 */
public class ActivityDetailsActivity extends BaseActivity implements OnPageChangeListener {
	@ViewInject(R.id.vp_activity_top_roll_image)
	ViewPager vp_roll_image;
	@ViewInject(R.id.ll_activity_top_roll_point)
	LinearLayout ll_roll_point;
	@ViewInject(R.id.tv_activity_content)
	TextView tv_activity_content;
	private AlertDialog dialog;
	private RollImage rollImage;
	@ViewInject(R.id.sv_activity_details)
	MyScrollView sv_activity_details;
	@ViewInject(R.id.tv_author_mobile)
	TextView tv_author_mobile;
	@ViewInject(R.id.tv_activity_title)
	TextView tv_activity_title;
	@ViewInject(R.id.tv_end_timer)
	TextView tv_end_timer;
	@ViewInject(R.id.tv_author)
	TextView tv_author;
	@ViewInject(R.id.tv_activity_timer)
	TextView tv_activity_timer;
	@ViewInject(R.id.tv_activity_location)
	TextView tv_activity_location;
	@ViewInject(R.id.tv_activity_join)
	TextView tv_activity_join;
	/**
	 * Holds one ImageView per non-empty image URL; initRollImage refills it, and RollImage and
	 * onPageSelected read it.
	 */
	private List<ImageView> rollImageList = new ArrayList<ImageView>();
	/**
	 * Index of the dot currently enabled in ll_roll_point; onPageSelected disables it before
	 * enabling the new one.
	 */
	private int previousEnabledPosition = 0;
	private String aid;
	/**
	 * Last comment page requested. requestComment resets it to 0 on refresh and pre-increments it,
	 * so the first request sends page 1.
	 */
	private int commentPage = 0;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@ViewInject(R.id.lv_message_board)
	NoScollerListView lv_message_board;
	private ActivityBean activityBean;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	/**
	 * Stop flag for the carousel thread's loop; onDestroy sets it so the thread exits after its
	 * current sleep.
	 */
	private boolean isStop = false;
	/**
	 * Carousel URLs, each with "-activity" appended, handed to the image viewer when a slide is
	 * tapped.
	 */
	private ArrayList<String> imageResList;
	private PopupWindow pppBlack;
	private PopupWindow pppMore;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.tv_activity_details_zan)
	TextView tv_activity_details_zan;
	@ViewInject(R.id.tv_activity_details_shoucang)
	TextView tv_activity_details_shoucang;
	@ViewInject(R.id.iv_more)
	ImageView iv_more;
	// 记录索引
	private int position;
	@ViewInject(R.id.tv_activity_details_shuoshuo)
	TextView tv_activity_details_shuoshuo;
	@ViewInject(R.id.tv_activity_details_join)
	TextView tv_activity_details_join;
	/**
	 * Set only by a finger lift or cancel and cleared by a touch-down or by a load. This lets the
	 * bottom-of-scroll callback fetch one more page per gesture instead of on every callback.
	 */
	private boolean isF = false;
	private CommentAdapter mCommentAdapter;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_details_activity);

	}

	private List<ActivityCommentBean> commentBeans = new ArrayList<ActivityCommentBean>();

	/**
	 * Runs on the main thread. Message 100 is posted once activityBean is available, whether it
	 * came from the network or from the intent.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 100:
				// A liked activity shows its label in grey; otherwise the normal label and colour
				// are used.
				if (activityBean.isGood) {
					tv_activity_details_zan.setText("已赞");
					tv_activity_details_zan.setTextColor(0xFF9FA0A0);
				} else {
					tv_activity_details_zan.setTextColor(getResources().getColor(R.color.huihei));
					tv_activity_details_zan.setText("赞");
				}
				showDetails();
				break;
			}
		};
	};
	@Override
	protected void initDate() {
		// Asks for page 1 of the comments; on a non-empty reply the list is cleared before the new
		// items are added.
		requestComment(true);
	}

	@Override
	protected void addListener() {
		startAnimation(iv_load_image);
		sv_activity_details.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Tracks whether a finger is on the scroll view. Returning false leaves the
				// scrolling itself to the view.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isF = false;
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					isF = true;
					break;
				}
				return false;
			}
		});
		sv_activity_details.setScrollBottomListener(new ScrollBottomListener() {

			@Override
			public void onScrollBottom() {
				// Loads the next page only if the finger was lifted since the last load, then
				// clears the flag so further bottom callbacks before the next lift are ignored.
				if (isF) {
					requestComment(false);
					isF = false;
				}
			}
		});
		getNetData();
	}

	private void getNetData() {
		// A non-empty "aid" extra means only the id is known, so the details are fetched;
		// otherwise the whole bean must arrive in the "acitivityBean" extra. position stays -1
		// when the caller passed none, which suppresses the result on exit.
		if (!TextUtils.isEmpty(aid = getIntent().getStringExtra("aid"))) {
			position = getIntent().getIntExtra("position", -1);
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
			params.addBodyParameter("aid", aid);
			newNetData("Api/Activity/activity_detail", params, new MyRequestCallBack(mActivity, false, true) {

				@Override
				public void success(String info_data) {
					activityBean = JsonUtils.fromJson(info_data, ActivityBean.class);
					// aid takes the id the server returned, so later comment, favourite and report
					// requests use it.
					aid = activityBean.id;
					MLog.e(activityBean.toString());
					mHandler.sendEmptyMessage(100);
				}

				@Override
				public void error(String msg) {
					app.toast(msg);
					// A failed detail request closes the screen, since there is nothing to show.
					finish();
				}
			});
		} else {
			activityBean = (ActivityBean) getIntent().getSerializableExtra("acitivityBean");
			position = getIntent().getIntExtra("position", -1);
			MLog.e(activityBean + "坐标" + position);
			// Without a bean there is nothing to bind; returning here also keeps message 100 from
			// being posted with a null bean.
			if (activityBean == null) {
				app.toast("没有传递活动的javabean");
				finish();
				return;
			}
			aid = activityBean.id;
			mHandler.sendEmptyMessage(100);
		}
	}

	/**
	 * 当Window发生改变回调。这是activity特有的。fragment没有
	 */
	private boolean isOneEnter = true;
	/**
	 * Runs on every focus change, but isOneEnter limits the cut to the first change, when the
	 * description has been laid out and getLineCount and getLayout return real values. Text longer
	 * than six lines is cut three characters before the end of the sixth line (index 5), and a
	 * coloured "view all" line is added; e.g. if the sixth line ends at offset 120, characters
	 * 0–116 are kept. Tapping the text restores it through the listener set in showDetails.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MLog.e("当Window发生改变回调。这是activity特有的。fragment没有");
		if (isOneEnter) {
			// 活动详情大于6行
			if (tv_activity_content.getLineCount() > 6) {
				// 得到第6行结束position
				int lineEndIndex = tv_activity_content.getLayout().getLineEnd(5);
				// 截取到第6行结束前3个字符
				String text = tv_activity_content.getText().subSequence(0, lineEndIndex - 3) + "<br/><br/><font color='#fe8008'>查看全部详情>></font>";
				// 加载html格式的text
				tv_activity_content.setText(Html.fromHtml(text));
			}
			isOneEnter = false;
		}

	}

	/**
	 * 展示活动详情
	 */
	private void showDetails() {
		/* 初始化圈圈图 */
		initRollImage(activityBean);
		// The adapter is created once; later calls only notify it, because initRollImage refilled
		// rollImageList in place.
		if (rollImage == null) {
			rollImage = new RollImage();
			vp_roll_image.setAdapter(rollImage);
		} else {
			rollImage.notifyDataSetChanged();
		}
		vp_roll_image.setOnPageChangeListener(ActivityDetailsActivity.this);
		/* 标题 */
		tv_title.setText(activityBean.subject);
		tv_activity_title.setText(activityBean.subject);
		/* 文字 */
		tv_end_timer.setText(activityBean.joinEndTime);
		SimpleDateFormat startTime;
		// The hour comes from starttime in seconds (hence ×1000), in the device's time zone. Hours
		// 0–12 get the morning label and 13–23 the afternoon one, so 12:30 counts as morning. HH
		// stays 24-hour in both patterns.
		if (Integer.parseInt(new SimpleDateFormat("HH").format(new Date(activityBean.starttime * 1000L))) <= 12) {
			startTime = new SimpleDateFormat("M 月 dd 日\t上午 HH:mm(活动开始时间)");
		} else {
			startTime = new SimpleDateFormat("M 月 dd 日\t下午 HH:mm(活动开始时间)");
		}
		tv_activity_timer.setText(startTime.format(new Date(activityBean.starttime * 1000L)));
		// If the city string already contains the province name, only the city is shown, so the
		// name is not repeated.
		if (activityBean.city.contains(activityBean.province)) {
			tv_activity_location.setText(activityBean.city + " " + activityBean.place);
		} else {
			tv_activity_location.setText(activityBean.province + activityBean.city + " " + activityBean.place);
		}
		/* 报名人数 */
		int shengyu = (Integer.parseInt(activityBean.number) - Integer.parseInt(activityBean.applynumber));
		String source = "";
		if ("0".equals(activityBean.number)) {
			source = "已报名 <font color='#34b694'>" + activityBean.applynumber + "</font> 人";
		} else {
			source = "已报名 <font color='#34b694'>" + activityBean.applynumber + "</font> 人,仅剩 <font color='#34b694'>" + shengyu + "</font> 席位";
		}
		tv_activity_join.setText(Html.fromHtml(source));
		/* 作者 */
		if (activityBean.isApply) {
			tv_author_mobile.setText(activityBean.phone);
			tv_activity_details_shuoshuo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isLogin()) {
						Intent intent = new Intent(mActivity, ActivityCommentActivity.class);
						intent.putExtra("aid", activityBean.id);
						inStartActivity(intent, 2);
					}
				}
			});
		} else {
			// Others see a masked number: 11 characters keep the first 7, 10 keep 6 and 8 keep 4,
			// each followed by four asterisks; any other length is fully masked. The masked text
			// cannot be parsed as a number, which is how the dial handler in onClick refuses it.
			if (activityBean.phone.length() == 11) {
				tv_author_mobile.setText(activityBean.phone.substring(0, 7) + "****");
			} else if (activityBean.phone.length() == 8) {
				tv_author_mobile.setText(activityBean.phone.substring(0, 4) + "****");
			} else if (activityBean.phone.length() == 10) {
				tv_author_mobile.setText(activityBean.phone.substring(0, 6) + "****");
			} else {
				tv_author_mobile.setText("***********");
			}
			tv_activity_details_shuoshuo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener reads the bean when tapped, not when bound. A successful join
					// that later sets isApply therefore lets the user comment without rebinding.
					if (activityBean.is_me) {
						Intent intent = new Intent(mActivity, ActivityCommentActivity.class);
						intent.putExtra("aid", activityBean.id);
						inActivity(intent, false);
					} else if (activityBean.isApply) {
						if (isLogin()) {
							Intent intent = new Intent(mActivity, ActivityCommentActivity.class);
							intent.putExtra("aid", activityBean.id);
							inActivity(intent, false);
						}
					} else {
						app.toast("亲,请先参加活动");
					}
				}
			});
		}
		/* 活动内容 */
		tv_activity_content.setText(activityBean.content);

		// Tapping the description puts back the full content, undoing the six-line cut made in
		// onWindowFocusChanged.
		tv_activity_content.setEllipsize(TruncateAt.MIDDLE);
		tv_activity_content.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MLog.e("执行了");
				tv_activity_content.setText(activityBean.content);
			}
		});
		String usernameStr = "发起人:　<font color='#000000'>" + activityBean.username + "</font>";
		tv_author.setText(Html.fromHtml(usernameStr));
		// The organiser's name opens their profile page by uid.
		tv_author.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, SpaceActivity.class);
				intent.putExtra("uid", activityBean.uid);
				startActivity(intent);
			}
		});

		/* 按钮 */
		if (activityBean.is_me) {
			tv_activity_details_join.setText(activityBean.applynumber + "人参加");
			tv_activity_details_join.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent activityListIntent = new Intent(mActivity, ActivityJoinDetails.class);
					activityListIntent.putExtra("aid", activityBean.id);
					startActivity(activityListIntent);
				}
			});
			// Closed registration is recognised by this exact joinEndTime text; onClick and the
			// join branch below compare against the same text.
			if (activityBean.joinEndTime.equals("活动报名已截止")) {
				tv_activity_details_shoucang.setTextColor(0xFFDADADA);
				tv_activity_details_shoucang.setText("修改");
			} else {
				tv_activity_details_shoucang.setTextColor(getResources().getColor(R.color.zhuti));
				tv_activity_details_shoucang.setText("修改");
			}
			tv_author_mobile.setText(activityBean.phone);
		} else {
			if (activityBean.isFavorite) {
				tv_activity_details_shoucang.setTextColor(0xFF9FA0A0);
				tv_activity_details_shoucang.setText("已收藏");
			} else {
				tv_activity_details_shoucang.setTextColor(getResources().getColor(R.color.huihei));
				tv_activity_details_shoucang.setText("收藏");
			}
			// For a visitor who has already joined, the join button only repeats that fact in a
			// toast.
			if (activityBean.isApply) {
				tv_activity_details_join.setTextColor(getResources().getColor(R.color.huihei));
				tv_activity_details_join.setText("已参加");
				tv_activity_details_join.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						app.toast("您已参加此活动");
					}
				});
			} else {
				if (activityBean.joinEndTime.equals("活动报名已截止")) {
					tv_activity_details_join.setTextColor(getResources().getColor(R.color.huihei));
					tv_activity_details_join.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							app.toast("活动已截止,去看看其他活动吧");
						}
					});
					// Returning here leaves the join button with only its toast, and also skips
					// the comment refresh at the end of this method.
					return;
				} else {
					tv_activity_details_join.setTextColor(getResources().getColor(R.color.zhuti));
					tv_activity_details_join.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Joining needs a login and a mobile number, prefilled from the saved
							// account. The dialog is kept in the dialog field so that the success
							// callback can dismiss it.
							if (isLogin()) {
								// 加载参加活动的dialog
								Builder bulder = new AlertDialog.Builder(mActivity);
								View view = View.inflate(mActivity, R.layout.ppp_activity_join, null);
								final EditText et_activit_join_mobile = (EditText) view.findViewById(R.id.et_activit_join_mobile);
								TextView tv_activity_join_ok = (TextView) view.findViewById(R.id.tv_activity_join_ok);
								et_activit_join_mobile.setText(app.getSetting().getString("account", ""));
								tv_activity_join_ok.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										if (TextUtils.isEmpty(et_activit_join_mobile.getText().toString())) {
											app.toast("手机号码不能为空");
										} else {
											RequestParams params = new RequestParams();
											params.addBodyParameter("token", app.getSetting().getString("token", ""));
											params.addBodyParameter("aid", activityBean.id);
											params.addBodyParameter("mobile", et_activit_join_mobile.getText().toString());
											newNetData("Api/Activity/activity_apply", params, new MyRequestCallBack(mActivity) {

												@Override
												public void success(String info_data) {
													try {
														JSONObject j = new JSONObject(info_data);
														app.toast("报名成功");
														activityBean.isApply = true;
														// 更新界面
														tv_activity_details_join.setTextColor(getResources().getColor(R.color.huihei));
														tv_activity_details_join.setText("已参加");
														// The reply carries the organiser's phone number,
														// now shown in full because the user has joined.
														activityBean.phone = j.getString("phone");
														tv_author_mobile.setText(activityBean.phone);
														dialog.dismiss();
														// applynumber is kept as a string, so it is parsed,
														// incremented and turned back into a string; e.g.
														// "4" becomes "5", and with number "10" the label
														// then shows 5 seats left.
														activityBean.applynumber = (Integer.parseInt(activityBean.applynumber) + 1) + "";
														String source;
														if ("0".equals(activityBean.number)) {
															source = "已报名 <font color='#34b694'>" + activityBean.applynumber + "</font> 人";
														} else {
															int shengyu = Integer.parseInt(activityBean.number) - Integer.parseInt(activityBean.applynumber);
															source = "已报名 <font color='#34b694'>" + activityBean.applynumber + "</font> 人,仅剩 <font color='#34b694'>" + shengyu + "</font> 席位";
														}
														tv_activity_join.setText(Html.fromHtml(source));
													} catch (JSONException e) {
														e.printStackTrace();
													}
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
						}
					});
				}
			}
		}
		// Reloads the comments from page 1 now that aid is known.
		requestComment(true);
	}

	// 获取评论列表
	protected void requestComment(boolean clear) {
		// Fetches one page of comments for aid. With clear = true the counter restarts so page 1
		// is sent, and on a non-empty reply the list is emptied first and the scroll view returns
		// to the top. With clear = false the next page is appended. The counter advances before
		// the request is sent, whatever the reply is.
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("aid", aid);
		if (clear) {
			commentPage = 0;
		}
		params.addBodyParameter("page", "" + (++commentPage));
		newNetData("Api/Activity/getReplyList", params, new MyRequestCallBack(mActivity, false, true) {

			@Override
			public void success(String info_data) {
				// Hides the loading overlay on any successful reply, even an empty one.
				rl_content.setVisibility(View.GONE);
				try {
					JSONArray arr = new JSONArray(info_data);
					if (arr.length() != 0) {
						if (clear) {// 下拉刷新
							commentBeans.clear();
						}
						JSONArray jarr = new JSONArray(info_data);
						for (int i = 0; i < jarr.length(); i++) {
							// Each listed key must be present. A missing key throws JSONException,
							// which ends the loop and skips the adapter update below.
							JSONObject j = (JSONObject) jarr.get(i);
							ActivityCommentBean commentBean = new ActivityCommentBean();
							commentBean.avatar_img = j.getString("avatar_img");
							commentBean.dateline = j.getString("dateline");
							commentBean.gender = j.getString("gender");
							commentBean.image = j.getString("image");
							commentBean.m_level = j.getString("m_level");
							commentBean.profession = j.getString("profession");
							commentBean.re_content = j.getString("re_content");
							commentBean.uid = j.getString("uid");
							commentBean.username = j.getString("username");
							commentBeans.add(commentBean);
						}
						// The adapter wraps commentBeans itself, so later pages only need a
						// notify.
						if (mCommentAdapter == null) {
							mCommentAdapter = new CommentAdapter(mActivity, commentBeans);
							lv_message_board.setAdapter(mCommentAdapter);
						} else {
							mCommentAdapter.notifyDataSetChanged();
						}
						if (clear) {// 下拉刷新
							sv_activity_details.smoothScrollTo(0, 0);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/* 开启圈圈线程 */
	private void startRollThread() {
		// Background loop that advances the carousel every 3.5 s. The page change is posted to the
		// UI thread, because the ViewPager must be changed there. The modulo wraps the last slide
		// back to the first, e.g. with 3 images 2 → 0. It runs until onDestroy sets isStop.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!isStop) {
					try {
						Thread.sleep(3500);
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								vp_roll_image.setCurrentItem((vp_roll_image.getCurrentItem() + 1) % rollImageList.size());
							}
						});
					} catch (InterruptedException e) {
					} catch (NullPointerException e) {
						System.out.println("定时器抛出异常");
					}
				}
			}
		}).start();
	}

	/**
	 * 初始化圈圈图
	 * 
	 * @param activityBean
	 */
	protected void initRollImage(ActivityBean activityBean) {
		// Rebuilds the slide views from the comma-separated image field. Empty pieces, such as one
		// left by a trailing comma, are skipped, and "-activity" is appended to each URL before
		// loading. Only when there are two or more images does each image get a 20×20 px indicator
		// dot with a 17-unit left margin converted by DensityUtil. In that case the dot at
		// previousEnabledPosition is then enabled and the auto-scroll thread is started.
		rollImageList.clear();
		String[] imageResIDs = activityBean.image.split(",");
		imageResList = new ArrayList<String>();
		for (String element : imageResIDs) {
			if (!TextUtils.isEmpty(element))
				imageResList.add(element + "-activity");
		}
		for (String id : imageResList) {
			MLog.e(id);
			ImageView iv = new ImageView(mActivity);
			app.getImageLoader().displayImage(id, iv);
			iv.setScaleType(ScaleType.CENTER_CROP);
			rollImageList.add(iv);
			if (imageResList.size() != 1) {
				View view = new View(mActivity);
				view.setBackgroundResource(R.drawable.activity_roll_point_background);
				LayoutParams params = new LayoutParams(20, 20);
				params.leftMargin = DensityUtil.pid2px(mActivity, 17);
				view.setEnabled(false);
				view.setLayoutParams(params);
				ll_roll_point.addView(view);
			}
		}
		if (imageResList.size() > 1) {
			startRollThread();
		}
		if (imageResList.size() > 1) {
			ll_roll_point.getChildAt(previousEnabledPosition).setEnabled(true);
		}
	}


	/**
	 * Pager adapter over rollImageList. Each page is the ImageView itself, so isViewFromObject
	 * compares identity and destroyItem only detaches the view.
	 */
	class RollImage extends PagerAdapter {

		@Override
		public int getCount() {
			return rollImageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// position is already below getCount, so the modulo leaves it unchanged. A tap opens
			// the image viewer at that same index over imageResList.
			ImageView iv = rollImageList.get(position % rollImageList.size());
			container.addView(iv);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					imageBrower(position, imageResList);
				}
			});
			return iv;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Moves the indicator: going from slide 2 to slide 0, for example, disables dot 2, enables
		// dot 0 and remembers 0.
		int newPosition = position % rollImageList.size();
		ImageView view = rollImageList.get(position % rollImageList.size());
		ll_roll_point.getChildAt(previousEnabledPosition).setEnabled(false);
		ll_roll_point.getChildAt(newPosition).setEnabled(true);
		previousEnabledPosition = newPosition;
	}


	/* 启动图片查看器 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		// Opens the full-screen viewer over the given URL list, starting at the given index.
		Intent intent = new Intent(mActivity, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		startActivity(intent);
	}


	/**
	 * Sends a like only when the bean is not liked yet; later taps do nothing, since no unlike
	 * request exists here. On success the label turns grey and goodnum, kept as a string, is
	 * incremented, e.g. "7" → "8".
	 */
	private void dianzan(String aid, final TextView tv) {
		// 点赞
		if (!activityBean.isGood) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
			params.addBodyParameter("aid", aid);
			params.addBodyParameter("type", "1");
			newNetData("Api/Activity/praise", params, new MyRequestCallBack(mActivity) {

				@Override
				public void success(String info_data) {
					tv.setTextColor(0xFF9FA0A0);
					app.toast("点赞成功");
					tv_activity_details_zan.setText("已赞");
					activityBean.isGood = true;
					activityBean.goodnum = Integer.parseInt(activityBean.goodnum) + 1 + "";
				}
			});
		}
	}

	/**
	 * The same request is sent whether or not the activity is already a favourite. The reply is an
	 * array whose first element reads "true" when the activity is now a favourite;
	 * Boolean.parseBoolean treats any other text as false. The label, colour and bean flag follow
	 * that reply, not the previous state.
	 */
	private void shoucang(String aid, final TextView tv) {
		// 请求收藏
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("type", "1");
		params.addBodyParameter("aid", aid);
		newNetData("Api/Article/keepArticle", params, new MyRequestCallBack(mActivity) {

			@Override
			public void success(String info_data) {
				try {
					boolean isShouCang = Boolean.parseBoolean(new JSONArray(info_data).get(0).toString());
					if (isShouCang) {
						tv.setTextColor(0xFF9FA0A0);
						app.toast("收藏成功");
						tv_activity_details_shoucang.setText("已收藏");
					} else {
						tv.setTextColor(getResources().getColor(R.color.huihei));
						app.toast("取消收藏");
						tv_activity_details_shoucang.setText("收藏");
					}
					activityBean.isFavorite = isShouCang;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * xUtils binds these five view ids to this method, so one switch handles back, more, dialling,
	 * favourite/edit and like.
	 */
	@OnClick({ R.id.iv_back, R.id.iv_more, R.id.tv_author_mobile, R.id.tv_activity_details_shoucang, R.id.tv_activity_details_zan })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// position is -1 unless the caller passed one; only then is the updated bean returned
			// to it.
			if (position != -1) {
				setResultValue();
			}
			finish();
			break;
		case R.id.iv_more:
			if (isLogin()) {
				showMore();
			}
			break;
		case R.id.tv_author_mobile:
			try {
				// Parsing the label as a long fails for the masked number, so only users who see
				// the full phone number can dial. The dialer opens with the number filled in; no
				// call is placed.
				long parseLong = Long.parseLong(tv_author_mobile.getText().toString());
				Uri uri = Uri.parse("tel:" + tv_author_mobile.getText().toString());
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			} catch (Exception e) {
				app.toast("先报名才能拨打");
			}
			break;
		case R.id.tv_activity_details_shoucang:
			if (isLogin()) {
				// For the organiser this button edits. It is allowed only while registration is
				// open and nobody has signed up (applynumber exactly "0"), and the current fields
				// and list position are passed to the publish screen in update mode.
				if (activityBean.is_me) {// 修改
					if (activityBean.joinEndTime.equals("活动报名已截止")) {
						app.toast("报名截止不可修改");
					} else {
						if (activityBean.applynumber.equals("0")) {
							Intent updateActivity = new Intent(mActivity, PublishActivity.class);
							updateActivity.putExtra("update", true);
							updateActivity.putExtra("aid", activityBean.id);
							updateActivity.putExtra("is_cover", activityBean.is_cover);
							updateActivity.putExtra("image", activityBean.image);
							updateActivity.putExtra("title", activityBean.subject);
							updateActivity.putExtra("content", activityBean.content);
							updateActivity.putExtra("place", activityBean.place);
							updateActivity.putExtra("timer", activityBean.starttime);
							updateActivity.putExtra("position", position);
							inActivity(updateActivity, true);
						} else {
							app.toast("有人报名了,不可修改");
						}
					}
				} else {
					shoucang(aid, tv_activity_details_shoucang);
				}
			}
			break;
		case R.id.tv_activity_details_zan:
			if (isLogin()) {
				dianzan(activityBean.id, tv_activity_details_zan);
			}
			break;

		}
	}
	/**
	 * 显示举报、分享
	 */
	private void showMore() {
		// Shows a drop-down with share and report under the more icon. Sharing is refused for
		// activities limited to chosen fans. Report closes this popup and opens a second one under
		// the title with three reasons; the text of the tapped reason is what postBlack sends.
		View view = View.inflate(mActivity, R.layout.ppp_activity_details, null);
		TextView tv_share = (TextView) view.findViewById(R.id.tv_activity_details_share);
		TextView tv_report = (TextView) view.findViewById(R.id.tv_activity_details_report);
		tv_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isLogin()) {
					if (!activityBean.is_appoint) {// 是否指定粉丝
						ShareUtils.showShare(mActivity, false, activityBean.subject, activityBean.id, activityBean.content, "http://www.share-host.example/index/aView?aid=");
					} else {
						app.toast("指定粉丝不可以分享");
					}
				}
			}
		});
		tv_report.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pppMore.dismiss();
				View black = View.inflate(mActivity, R.layout.ppp_select_black, null);
				final TextView tv_1 = (TextView) black.findViewById(R.id.tv_1);
				final TextView tv_2 = (TextView) black.findViewById(R.id.tv_2);
				final TextView tv_3 = (TextView) black.findViewById(R.id.tv_3);
				pppBlack = new PopupWindow(black, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
				pppBlack.setBackgroundDrawable(new ColorDrawable(0));
				pppBlack.setOutsideTouchable(true);
				pppBlack.showAsDropDown(tv_title);
			}
		});
		pppMore = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Focusable with a transparent background, so taps outside close the popup.
		pppMore.setFocusable(true);
		pppMore.setBackgroundDrawable(new ColorDrawable(0));
		pppMore.setOutsideTouchable(true);
		pppMore.showAsDropDown(iv_more);
	}

	/**
	 * 提交活动举报
	 * 
	 * @param message
	 */
	private void postBlack(String message) {
		// Submits the report with atype "1" and the reason text, and closes the reason popup on
		// success.
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("atype", "1");
		params.addBodyParameter("aid", activityBean.id);
		params.addBodyParameter("message", message);
		newNetData("Api/Article/reprot", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				app.toast("举报成功");
				pppBlack.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Lets the carousel thread leave its loop; it notices only after its current 3.5 s sleep.
		isStop = true;
		super.onDestroy();
	}

	/**
	 * Row views cached per recycled comment row, so getView looks them up only once per inflated
	 * row.
	 */
	private class CommentHolder {
		public CircleImageView civ_activity_details_header;
		public ImageView iv_comment_isV;
		public TextView tv_comment_nikename;
		public ImageView iv_comment_nan_nv;
		public TextView tv_comment_profession;
		public TextView tv_content;
		public NoScollerGridView nsgv_comment_image;
		public TextView tv_comment_timer;
	}

	private class CommentAdapter extends LVBaseAdapter<ActivityCommentBean> {

		public CommentAdapter(Context context, List<ActivityCommentBean> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			final CommentHolder holder;
			// A recycled row carries its holder in the tag, set when the row was first inflated.
			if (v != null) {
				holder = (CommentHolder) v.getTag();
			} else {
				v = View.inflate(mActivity, R.layout.item_activity_details_conment, null);
				holder = new CommentHolder();
				holder.civ_activity_details_header = (CircleImageView) v.findViewById(R.id.civ_activity_details_header);
				holder.iv_comment_isV = (ImageView) v.findViewById(R.id.iv_comment_isV);
				holder.tv_comment_nikename = (TextView) v.findViewById(R.id.tv_comment_nikename);
				holder.iv_comment_nan_nv = (ImageView) v.findViewById(R.id.iv_comment_nan_nv);
				holder.tv_comment_profession = (TextView) v.findViewById(R.id.tv_comment_profession);
				holder.tv_content = (TextView) v.findViewById(R.id.tv_content);
				holder.nsgv_comment_image = (NoScollerGridView) v.findViewById(R.id.nsgv_comment_image);
				holder.tv_comment_timer = (TextView) v.findViewById(R.id.tv_comment_timer);
				v.setTag(holder);
			}
			final ActivityCommentBean activityCommentBean = list.get(position);
			// Avatars load with the "-avatar" suffix; tapping one opens that commenter's profile.
			app.getImageLoader().displayImage(activityCommentBean.avatar_img + "-avatar", holder.civ_activity_details_header);
			holder.civ_activity_details_header.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, SpaceActivity.class);
					intent.putExtra("uid", activityCommentBean.uid);
					inActivity(intent, false);
				}
			});
			// An m_level of "1" shows the badge. A gender of "1" gets the male icon, and any other
			// value the female icon.
			if (activityCommentBean.m_level.equals("1")) {
				holder.iv_comment_isV.setVisibility(View.VISIBLE);
			} else {
				holder.iv_comment_isV.setVisibility(View.GONE);
			}
			holder.tv_comment_nikename.setText(activityCommentBean.username);
			if (activityCommentBean.gender.equals("1")) {
				holder.iv_comment_nan_nv.setImageResource(R.drawable.icon_nan);
			} else {
				holder.iv_comment_nan_nv.setImageResource(R.drawable.icon_nv);
			}
			holder.tv_comment_profession.setText(activityCommentBean.profession);
			// Comments with empty text hide the text view; it is made visible again for rows that
			// have text, because rows are reused.
			if (TextUtils.isEmpty(activityCommentBean.re_content)) {
				holder.tv_content.setVisibility(View.GONE);
			} else {
				holder.tv_content.setVisibility(View.VISIBLE);
				holder.tv_content.setText(activityCommentBean.re_content);
			}
			holder.tv_comment_timer.setText(activityCommentBean.dateline);
			// Comment images come as one comma-separated string; empty pieces are dropped.
			String[] split = activityCommentBean.image.split(",");
			ArrayList<String> tempImage = new ArrayList<String>();
			for (int i = 0; i < split.length; i++) {
				if (!TextUtils.isEmpty(split[i]))
					tempImage.add(split[i]);
			}
			// A new grid adapter is built on every bind, since the row may have been recycled from
			// another comment.
			CommentImageAdapter commentImageAdapter = new CommentImageAdapter(mActivity, tempImage);
			holder.nsgv_comment_image.setAdapter(commentImageAdapter);
			return v;
		}
	}

	// 评论图片
	private class CommentImageAdapter extends LVBaseAdapter<String> {

		public CommentImageAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.item_details_comment_picture, null);
			}
			// Thumbnails load with the "-small" suffix. A tap opens the viewer at this index over
			// the unsuffixed URLs, and the cast holds because getView built the list as an
			// ArrayList.
			RoundAngleImageView riv = (RoundAngleImageView) convertView.findViewById(R.id.riv_comment_image);
			app.getImageLoader().displayImage(list.get(position) + "-small", riv);
			
			riv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					imageBrower(position, (ArrayList<String>) list);
				}
			});
			return convertView;
		}
	}
	@Override
	public void onBackPressed() {
		// The system back key returns the result the same way as the back icon.
		if (position != -1) {
			setResultValue();
		}
		super.onBackPressed();
	}

	private void setResultValue() {
		// Returns the list position and the bean, possibly changed here, with RESULT_OK, so the
		// caller can update its row.
		Intent intent = new Intent();
		intent.putExtra("position", position);
		intent.putExtra("activityBean", activityBean);
		setResult(Activity.RESULT_OK, intent);
	}
}

/*
 * Lets the user either publish a new activity or edit an existing one; the boolean "update" extra
 * picks the mode. Both modes check the form, then upload the chosen pictures one at a time through
 * singleUpdata, adding each returned hash to qiniuList. Closing the progress dialog dialog2 sends
 * the final request. mImageUrlList holds local file paths plus an optional "default" entry, which
 * is drawn as the add-picture tile. updateImage, the adapter's long-press handler and
 * onActivityResult all keep that entry's place and the four-picture limit. In publish mode a
 * background thread waits for a stored province and then posts message 1000 to handler; a city
 * chosen on another screen arrives as message 2000.
 */
package com.lanvevia.activity.publish;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanvevia.R;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.SelectPersonS;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MsBitmapUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.NoScollerGridView;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bellara.cascade.activity.SelectLocationTwoActivity;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布界面
 */
public class PublishActivity extends BaseActivity {

	@ViewInject(R.id.tv_activity_header)
	TextView tv_activity_header;
	@ViewInject(R.id.et_activity_title)
	EditText et_activity_title;
	@ViewInject(R.id.tv_current_location)
	TextView tv_current_location;

	@ViewInject(R.id.et_activity_content)
	EditText et_activity_content;

	@ViewInject(R.id.tv_activity_timer)
	TextView tv_activity_timer;

	@ViewInject(R.id.et_activity_address)
	EditText et_activity_address;
	@ViewInject(R.id.ll_activity_location)
	LinearLayout ll_activity_location;
	/**
	 * 选择的图片位置
	 */
	@ViewInject(R.id.ll_image_location)
	LinearLayout ll_image_location;
	/**
	 * 发布按钮
	 */
	@ViewInject(R.id.ll_publish_buttom)
	LinearLayout ll_publish_buttom;

	@ViewInject(R.id.et_activity_mobile)
	EditText et_activity_mobile;
	/**
	 * 这个整个的视图
	 */
	@ViewInject(R.id.ll_mobile_message)
	LinearLayout ll_mobile_message;
	/**
	 * The form's ScrollView. Its touch listener passes touches to the content field once that
	 * field is long, and the participant popup scrolls it back to the top when it closes.
	 */
	private ScrollView sv;
	/**
	 * Set only in publish mode, so onStop checks it for null.
	 */
	private LocationClient mLocationClient;

	/**
	 * A new popup is built on each selectPerson call. onActivityResult for request 100 reads it,
	 * and that request is only started from inside this popup.
	 */
	private PopupWindow pppSelectPerson;
	/**
	 * Volatile because the polling thread reads it while onDestroy writes it on the main thread.
	 */
	private volatile boolean destroyed;

	// 图片是否有改动
	boolean isUpdate = false;
	/**
	 * A comma-separated list of remote picture paths passed in for editing; each non-empty part is
	 * downloaded to external storage.
	 */
	private String image;

	/**
	 * Defaults to true when the extra is missing. While it is true, the first picked photo removes
	 * index 1 if the list holds exactly two entries; then the flag is cleared.
	 */
	private boolean is_cover;
	private String aid;
	/**
	 * The start time in seconds from the intent, or -1 when absent. It is multiplied by 1000
	 * before formatting because the formatter expects milliseconds.
	 */
	private long timer;
	/**
	 * Passed on to ActivityDetailsActivity after a successful update.
	 */
	private int position;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.publish_activity);
		// Exposes this instance through the static PUBLISHACTIVITY field.
		PUBLISHACTIVITY = this;
		// The "default" sentinel marks the add-picture tile. publish and goUpdatePublish treat a
		// list holding only ["default"] as having no pictures to upload.
		mImageUrlList.add("default");

	}

	@Override
	protected void addListener() {
		super.addListener();
		// -----------------------ScrollView 滑动问题---------------;
		sv = (ScrollView) findViewById(R.id.sv);
		// The adapter shares mImageUrlList by reference, so later edits to the list show up after
		// notifyDataSetChanged or setAdapter.
		mPublishAdapter = new PublishAdapter(mActivity, mImageUrlList);
		gv_publish_image.setAdapter(mPublishAdapter);
		// The phone field is filled in ahead of time from the stored account.
		et_activity_mobile.setText(app.getSetting().getString("account", ""));
		update = getIntent().getBooleanExtra("update", false);
		// 修改用          ||||||||||||||||||||||||||||||||||||||||||
		if (update) {
			tv_activity_header.setText("修改活动");
			aid = getIntent().getStringExtra("aid");
			image = getIntent().getStringExtra("image");
			is_cover=getIntent().getBooleanExtra("is_cover",true);
			progressDialogNoProgressBar = DialogUtils.progressDialogNoProgressBar(mActivity, null, "正在加载数据", true);
			// Entries are read from last to first. For "h/1.jpg,h/2.jpg", i=1 is queued before
			// i=0, so downImage ends up in reverse order; updateImage then restores the original
			// order.
			String[] images = TextUtils.isEmpty(image) ? new String[0] : image.split(",");
			for (int i = images.length - 1; i >= 0; i--) {
				MLog.e(i + "");
				if (!TextUtils.isEmpty(images[i])) {
					// The local target is the external storage root plus everything from the
					// entry's last slash onward, so "h/2.jpg" becomes root + "/2.jpg". Each entry
					// must contain a slash for this cut to work.
					final String url = Environment.getExternalStorageDirectory().toString() + images[i].substring(images[i].lastIndexOf("/"));
					MLog.e(url);
					// Every target is recorded before its download starts, so the callbacks
					// compare against the full set of queued downloads.
					downImage.add(url);
					app.mHttpUtils.download(images[i] + "-activity",
							url, new RequestCallBack<File>() {

								@Override
								public void onSuccess(ResponseInfo<File> responseInfo) {
									if (!TextUtils.isEmpty(url)) {
										downImageIng.add(url);
										// updateImage runs once every queued download has
										// ended; onFailure drops a failed one from downImage.
										if (downImage.size() == downImageIng.size()) {
											updateImage();
										}
									}
								}

								@Override
								public void onFailure(HttpException e, String s) {
									// A failed download is dropped from downImage so that its size
									// can still equal the count of finished downloads.
									downImage.remove(url);
									if (downImage.size() == downImageIng.size()) {
										updateImage();
									}
								}
							});
				}
			}
			// When no entry was queued, no callback will ever close the loading dialog, so it is
			// dismissed here.
			if (downImage.isEmpty()) {
				progressDialogNoProgressBar.dismiss();
			}
			gv_publish_image.setAdapter(mPublishAdapter);

			// In edit mode the location row and the participant area are hidden. The title is made
			// non-focusable because the update request does not send a subject.
			ll_activity_location.setVisibility(View.GONE);
			ll_publish_buttom.setVisibility(View.GONE);
			et_activity_title.setText(getIntent().getStringExtra("title"));
			et_activity_content.setText(getIntent().getStringExtra("content"));
			et_activity_address.setText(getIntent().getStringExtra("place"));
			timer = getIntent().getLongExtra("timer", -1);
			if (timer != -1)
				tv_activity_timer.setText(mFormatter.format(timer * 1000));
			position = getIntent().getIntExtra("position", -1);
			et_activity_title.setFocusable(false);

			// ---------------- 发布用 ------------------------------------
		} else {
			tv_activity_header.setText("发布活动");
			tv_current_location.setText("未知");
			// 这个是因为定位太慢 防止定位准 的时候 就点发布
			app.getSetting().edit().putString("province", "").putString("city", "").commit();

			// ---------------------------
			mLocationClient = app.mLocationClient;
			// High-accuracy mode with address lookup, gcj02 coordinates, and a new fix every 20000
			// ms (20 s).
			LocationClientOption option = new LocationClientOption();

			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setIsNeedAddress(true);
			option.setCoorType("gcj02");
			option.setScanSpan(20000);
			mLocationClient.setLocOption(option);
			mLocationClient.start();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Polls once per second on a background thread until a non-empty province is
					// stored, or until the screen is destroyed.
					while (!destroyed && app.getSetting().getString("province", "").equals("")) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Posts what=1000 to handler, which runs on the main thread that created it,
					// so the location label is only changed there.
					handler.sendEmptyMessageAtTime(1000, 1000);
				}
			}).start();
		}

		// ----------------------------------------------------
		sv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isInScroll = false;
				// 当内容超出时才触发
				if (et_activity_content.isFocused() && et_activity_content.getLineCount() >= 9) {
					et_activity_content.onTouchEvent(event);
					isInScroll = true;
				}
				return isInScroll;
			}
		});
	}

	/**
	 * Merges the downloaded files into mImageUrlList, with at most four pictures. Example:
	 * starting from [default] with downImage [C,B,A], each path is inserted at index 1, giving
	 * [default,C], then [default,B,C], then [default,A,B,C]. A fourth path would replace the
	 * sentinel at index 0.
	 */
	private void updateImage() {
		for (String image : downImage) {
			if (mImageUrlList.size() < 4) {
				if (mImageUrlList.contains("default")) {
					mImageUrlList.add(1, image);
				} else {
					mImageUrlList.add(0, image);
				}
			} else if (mImageUrlList.size() == 4) {
				if (mImageUrlList.contains("default")) {
					mImageUrlList.remove(0);
					mImageUrlList.add(0, image);
				} else {
					mImageUrlList.add(1, image);
				}
			}
		}
		// Re-attaching the adapter redraws the grid, and the loading dialog opened in addListener
		// is closed here.
		gv_publish_image.setAdapter(mPublishAdapter);
		progressDialogNoProgressBar.dismiss();
	}

	@Override
	protected void initDate() {
	}

	public static PublishActivity PUBLISHACTIVITY;

	// 地址意图
	private static final int REQUEST_LOCATION = 777;
	/**
	 * Request code for the photo picker opened from the add tile.
	 */
	private static final int REQUEST_IMAGE = 999;


	/**
	 * The displayed start time uses this pattern, and both requests send that text as starttime.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * A picked date replaces the timer text. Cancelling only shows a toast, so the prompt text
	 * stays and validation still rejects the form.
	 */
	private SlideDateTimeListener listener = new SlideDateTimeListener() {

		@Override
		public void onDateTimeSet(Date date) {
			tv_activity_timer.setText(mFormatter.format(date));
		}

		@Override
		// Optional cancel listener
		public void onDateTimeCancel() {
			Toast.makeText(mActivity, "记得选择时间",
					Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Local paths plus an optional "default" sentinel; this is the list behind the grid.
	 */
	List<String> mImageUrlList = new ArrayList<String>();
	/**
	 * Full picture URLs built from upload hashes, in upload order. They are joined with commas
	 * into the "image" parameter.
	 */
	List<String> qiniuList = new ArrayList<String>();
	private PublishAdapter mPublishAdapter;

	// 选择报名人数
	private String selectType = "all_follower";
	/**
	 * Request code for the discard-confirmation dialog. RESULT_OK leaves the screen through
	 * outFinsh.
	 */
	public static final int REQUEST_BACK = 888;
	/**
	 * Read once in addListener; it decides whether the publish button calls updatePublish or
	 * publish.
	 */
	private boolean update;
	/**
	 * Downloads queued versus downloads finished. Equal sizes mean every download has ended.
	 */
	List<String> downImage = new ArrayList<String>();
	List<String> downImageIng = new ArrayList<String>();
	private Dialog progressDialogNoProgressBar;


	@Override
	protected void onStop() {
		super.onStop();
		if (mLocationClient != null) {
			// Location updates stop whenever the screen stops.
			mLocationClient.stop();
		}
	}

	@Override
	protected void onDestroy() {
		// Setting this flag ends the polling loop within about one second.
		destroyed = true;
		super.onDestroy();
	}

	@OnClick(
			{R.id.tv_back,
					R.id.ll_select_person,
					R.id.ll_select_timer,
					R.id.ll_activity_location,
					R.id.tv_publish
			})
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:

				// Leaving directly is allowed only when title, content and address are all empty;
				// the phone field is not checked.
				if (TextUtils.isEmpty(et_activity_title.getText().toString()) &&
						TextUtils.isEmpty(et_activity_content.getText().toString()) &&
						TextUtils.isEmpty(et_activity_address.getText().toString())) {
					outFinsh();
				} else {
					startActivityForResult(new Intent(this, AlertDialog.class).putExtra("msg", "发布或(修改)未完成,真的放弃吗?").putExtra("cancel", true), REQUEST_BACK);
				}

				break;
			case R.id.tv_publish:
				if (update) {
					updatePublish();
				} else {
					publish();
				}
				break;
			case R.id.ll_select_timer:
				showDateTimePicker();
				break;
			case R.id.ll_activity_location:
				inStartActivity(new Intent(mActivity, SelectLocationTwoActivity.class), REQUEST_LOCATION);
				break;
			case R.id.ll_select_person:
				// The page scrolls to the bottom before the popup is anchored below
				// ll_select_person; closing the popup scrolls back to the top.
				sv.fullScroll(ScrollView.FOCUS_DOWN);
				selectPerson(ll_select_person);
				break;

			default:
				break;
		}
	}

	/**
	 * 修改活动提交按钮
	 */
	private void updatePublish() {
		// The checks run in order and the first failure shows a toast and stops. A 29-character
		// title passes and a 30-character one fails. Unlike publish, a phone number is not
		// required here.
		if (TextUtils.isEmpty(et_activity_title.getText().toString())) {
			app.toast("活动标题不能为空");
		} else if (et_activity_title.getText().toString().length() >= 30) {
			app.toast("活动标题必须小于30个字");
		} else if (TextUtils.isEmpty(et_activity_content.getText().toString())) {
			app.toast("活动介绍不能为空");
		} else if (tv_activity_timer.getText().toString().equals("请选择时间")) {
			app.toast("请选择时间");
		} else if (TextUtils.isEmpty(et_activity_address.getText().toString())) {
			app.toast("活动地址不能为空");
		}
		else {

			goUpdatePublish();
		}

	}

	/**
	 * 修改时不提交标题
	 */
	private void goUpdatePublish() {
		// Both values are reset on each attempt, so a retry does not reuse hashes or the upload
		// position from an earlier chain.
		qiniuList.clear();
		updateI = 0;
		// With only the sentinel left, the update is sent at once with an empty image and the
		// isUpdate flag.
		if (mImageUrlList.size() == 1 && mImageUrlList.contains("default")) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
			params.addBodyParameter("aid", aid);
			params.addBodyParameter("content", et_activity_content.getText().toString());
			params.addBodyParameter("starttime", tv_activity_timer.getText().toString());
			params.addBodyParameter("place", et_activity_address.getText().toString());
			params.addBodyParameter("phone", et_activity_mobile.getText().toString());
			// 这里是上传的七牛的链接 用绝对的事使连接相对的是文件地址
			params.addBodyParameter("image", "");
			params.addBodyParameter("flag", isUpdate+"");
			newNetData("Api/Activity/update", params, new MyRequestCallBack(mActivity) {

				@Override
				public void success(String info_data) {

					app.toast("修改活动成功");

					// On success, the details screen is started from HomeActivity's static
					// instance with request code 1, so that activity receives the result; then
					// this screen closes.
					Intent intent = new Intent(HomeActivity.mHomeActivity, ActivityDetailsActivity.class);
					intent.putExtra("aid", aid);
					intent.putExtra("position", position);
					HomeActivity.mHomeActivity.startActivityForResult(intent, 1);
					finish();

				}
			});

		} else {
			// The dismiss listener holds the final request, so the request goes out only when the
			// upload chain closes dialog2. uploadFailed removes the listener first, so a failed
			// chain sends nothing.
			dialog2 = DialogUtils.progressDialogNoProgressBar(mActivity, null, "正在上传图片", true);
			singleUpdata();

			dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MLog.e(isUpdate+"判断诺");
					MLog.e("七牛上传数据:" + qiniuList.toString());

					RequestParams params = new RequestParams();
					params.addBodyParameter("token", app.getSetting().getString("token", ""));
					params.addBodyParameter("aid", aid);
					params.addBodyParameter("phone", et_activity_mobile.getText().toString());
					params.addBodyParameter("content", et_activity_content.getText().toString());
					params.addBodyParameter("starttime", tv_activity_timer.getText().toString());
					params.addBodyParameter("place", et_activity_address.getText().toString());
					params.addBodyParameter("flag", isUpdate?"true":"false");
					// 这里是上传的七牛的链接 用绝对的事使连接相对的是文件地址
					if (qiniuList.size() > 0) {

						StringBuffer sbb = new StringBuffer();
						for (int i = 0; i < qiniuList.size(); i++) {
							if (i == qiniuList.size() - 1) {
								sbb.append(qiniuList.get(i));
							} else {
								sbb.append(qiniuList.get(i) + ",");
							}
						}
						params.addBodyParameter("image", sbb.toString());
						MLog.e(sbb.toString());
					}
					newNetData("Api/Activity/update", params, new MyRequestCallBack(mActivity) {

						@Override
						public void success(String info_data) {

							app.toast("修改活动成功");

							Intent intent = new Intent(mActivity, ActivityDetailsActivity.class);
							intent.putExtra("aid", aid);
							intent.putExtra("position", position);
							HomeActivity.mHomeActivity.startActivityForResult(intent, 1);
							finish();

						}
					});
				}
			});
		}
	}

	/**
	 * The index into mImageUrlList of the next entry to upload. It is reset to 0 before each
	 * chain.
	 */
	private int updateI = 0;

	/**
	 * The listener is cleared before dismissing so that the pending final request does not run.
	 */
	private void uploadFailed() {
		app.toast("上传失败");
		dialog2.setOnDismissListener(null);
		dialog2.dismiss();
	}

	/**
	 * Uploads one entry per call. Each success either closes dialog2 once every real picture has a
	 * hash, or moves updateI forward and calls itself again. Sentinel or empty entries are skipped
	 * without uploading. Trace for [default,A,B]: index 0 is skipped, A is uploaded (1 of 2
	 * hashes), then B is uploaded (2 == 3-1) and the dialog closes.
	 */
	private void singleUpdata() {

		if (updateI < mImageUrlList.size()) {
			MLog.e(mImageUrlList.get(updateI));
			if (!TextUtils.isEmpty(mImageUrlList.get(updateI)) && !mImageUrlList.get(updateI).equals("default")) {
				UploadManager uploadManager = new UploadManager();
				// The file is decoded and compressed by MsBitmapUtils into bytes. The upload
				// passes a null key and the stored "uptoken", which defaults to "0".
				Bitmap bitmap = MsBitmapUtils.getimage(this, mImageUrlList.get(updateI));
				byte[] data = MsBitmapUtils.Bitmap2Bytes(bitmap);
				uploadManager.put(data, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
					@Override
					public void complete(String key, com.qiniu.android.http.ResponseInfo info, JSONObject response) {
						// A null response ends the chain as a failure.
						if (response == null) {
							uploadFailed();
							return;
						}
						MLog.e(response.toString());

						try {
							// An empty or missing "hash" ends the chain through uploadFailed,
							// which closes the dialog without sending.
							if (TextUtils.isEmpty(response.getString("hash"))) {
								uploadFailed();
							} else {
								// Stores a URL made from a fixed prefix plus the returned hash.
								qiniuList.add("http://images.example/" + response.getString("hash"));

								// When the sentinel is present the real picture count is size-1;
								// otherwise it is the full size.
								if (mImageUrlList.contains("default")) {
									if (qiniuList.size() == mImageUrlList.size() - 1) {
										dialog2.dismiss();
									} else {
										updateI++;
										singleUpdata();
									}
								} else if (qiniuList.size() == mImageUrlList.size()) {
									dialog2.dismiss();
								} else {
									updateI++;
									singleUpdata();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							uploadFailed();
						}
					}
				}, null);
			} else {
				updateI++;
				singleUpdata();
			}

		}

	}

	private void publish() {
		// Same checks as updatePublish, plus a required phone number and a chosen city. The
		// participant number is optional; when given it must parse as an int.
		if (TextUtils.isEmpty(et_activity_title.getText().toString())) {
			app.toast("活动标题不能为空");
		} else if (et_activity_title.getText().toString().length() >= 30) {
			app.toast("活动标题必须小于30个字");
		} else if (TextUtils.isEmpty(et_activity_content.getText().toString())) {
			app.toast("活动介绍不能为空");
		} else if (TextUtils.isEmpty(et_activity_mobile.getText().toString())) {
			app.toast("联系电话不能为空");
		} else if (tv_activity_timer.getText().toString().equals("请选择时间")) {
			app.toast("请选择时间");
		} else if (TextUtils.isEmpty(et_activity_address.getText().toString())) {
			app.toast("活动地址不能为空");
		} else if (!TextUtils.isEmpty(et_activity_join_numbers.getText().toString())) {
			try {
				// This parse only checks the text. "abc" or a value outside int range shows a
				// toast and stops.
				Integer.parseInt(et_activity_join_numbers.getText().toString());
			} catch (Exception e) {
				app.toast("请填写数字");
				return;
			}

			// Any negative value is rejected; 0 is allowed.
			if (Integer.parseInt(et_activity_join_numbers.getText().toString()) <= -1) {
				app.toast("人数不能为负数");
			} else if (TextUtils.isEmpty(tv_current_location.getText()
					.toString()) || tv_current_location.getText().toString().equals("未知")) {
				app.toast("请选择城市");
			} else {
				qiniuList.clear();
				updateI = 0;
				// Same upload flow as the branch without a participant number below: no real
				// pictures sends at once, otherwise the upload chain runs first.
				if (mImageUrlList.size() == 1 && mImageUrlList.contains("default")) {
					goPublish();
				} else {
					dialog2 = DialogUtils.progressDialogNoProgressBar(
							mActivity, null, "正在上传图片", true);
					singleUpdata();
					dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							MLog.e("七牛上传数据:" + qiniuList.toString());
							goPublish();
						}
					});
				}
			}
		} else if (TextUtils.isEmpty(tv_current_location.getText().toString())
				|| tv_current_location.getText().toString().equals("未知")) {
			app.toast("请选择城市");
		} else {
			qiniuList.clear();
			updateI = 0;
			if (mImageUrlList.size() == 1 && mImageUrlList.contains("default")) {
				goPublish();
			} else {
				dialog2 = DialogUtils.progressDialogNoProgressBar(mActivity,
						null, "正在上传图片", true);
				singleUpdata();
				dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						MLog.e("七牛上传数据:" + qiniuList.toString());

						goPublish();
					}
				});
			}
		}

	}

	/**
	 * 发布按钮
	 */
	private void goPublish() {
		// Builds the new-activity request. cate_id is fixed at 3 and, unlike the update request,
		// the subject is sent.
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("cate_id", 3 + "");
		params.addBodyParameter("phone", et_activity_mobile.getText().toString());
		params.addBodyParameter("subject", et_activity_title.getText()
				.toString());
		params.addBodyParameter("content", et_activity_content.getText()
				.toString());
		params.addBodyParameter("starttime", tv_activity_timer.getText()
				.toString());
		params.addBodyParameter("place", et_activity_address.getText()
				.toString());

		if (!tv_current_location.getText().toString().contains(",")) {
			// 不含逗号时省和市都用同一个值

			params.addBodyParameter("province", tv_current_location.getText().toString());
			params.addBodyParameter("city", tv_current_location.getText().toString());
		} else {
			// "P,C" sends province P and city C; only the first two parts are used.
			String[] split = tv_current_location.getText().toString().split(",");
			params.addBodyParameter("province", split[0]);
			params.addBodyParameter("city", split[1]);
		}

		if (qiniuList.size() > 0) {
			StringBuffer sbb = new StringBuffer();
			for (int i = 0; i < qiniuList.size(); i++) {
				if (i == qiniuList.size() - 1) {
					sbb.append(qiniuList.get(i));
				} else {
					sbb.append(qiniuList.get(i) + ",");
				}
			}
			params.addBodyParameter("image", sbb.toString());
		}
		params.addBodyParameter("invite_type", "all");
		// Sends the trimmed participant number, or 0 when the field is blank.
		params.addBodyParameter(
				"number",
				(TextUtils
						.isEmpty(et_activity_join_numbers.getText()
								.toString().trim()) ? 0
						: et_activity_join_numbers.getText().toString()
						.trim()) + "");
		newNetData("api/article/issue", params, new MyRequestCallBack(
				mActivity) {

			@Override
			public void success(String info_data) {
				MLog.d(TAG, info_data);
				try {
					JSONObject jsonObject = new JSONObject(info_data);
					Intent intent = new Intent(mActivity,
							ActivityDetailsActivity.class);
					intent.putExtra("aid", jsonObject.getString("id"));
					inActivity(intent, true);
					app.toast("发布成功");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}



	/**
	 * The picture-upload progress dialog. Its dismiss listener is where the final request gets
	 * sent.
	 */
	private Dialog dialog2;
	/**
	 * Keyed by uid, so repeated picks merge without duplicates. The two "all" options clear it.
	 */
	private Map<String, SelectPersonS> resultSelectPersonS = new HashMap<String, SelectPersonS>();
	@ViewInject(R.id.ll_select_person)
	LinearLayout ll_select_person;
	@ViewInject(R.id.tv_activity_join_person)
	TextView tv_activity_join_person;
	@ViewInject(R.id.ll_activity_join_number)
	LinearLayout ll_activity_join_number;
	@ViewInject(R.id.et_activity_join_numbers)
	EditText et_activity_join_numbers;
	@ViewInject(R.id.gv_publish_image)
	NoScollerGridView gv_publish_image;

	private void selectPerson(View v) {
		View view = View.inflate(mActivity, R.layout.ppp_select_person, null);
		TextView tv_assign = (TextView) view.findViewById(R.id.tv_assign);
		TextView tv_all = (TextView) view.findViewById(R.id.tv_all);
		TextView tv_all_v = (TextView) view.findViewById(R.id.tv_all_v);
		tv_assign.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// With no one chosen yet, this switches to appointed mode, hides the number row
				// and opens the person picker (request 100). Otherwise it opens the list of people
				// already chosen.
				if (resultSelectPersonS.size() == 0) {
					selectType = "appoint_follower";
					ll_activity_join_number.setVisibility(View.GONE);
					tv_activity_join_person.setText("指定粉丝参与");
					pppSelectPerson.dismiss();
					Intent intent = new Intent(mActivity,
							SelectJoinPersonActivity.class);
					startActivityForResult(intent, 100);
				} else {
					Intent intent = new Intent(mActivity, SelectActivityPublishActivity.class);
					intent.putExtra("persons", (Serializable) resultSelectPersonS);
					inActivity(intent, false);
				}
			}
		});
		tv_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resultSelectPersonS.clear();
				tv_activity_join_person.setGravity(Gravity.LEFT);
				selectType = "all_follower";
				ll_activity_join_number.setVisibility(View.VISIBLE);
				tv_activity_join_person.setText("所有粉丝参与");
				pppSelectPerson.dismiss();
			}
		});
		tv_all_v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing everyone requires the stored m_level to be "1". Otherwise a toast
				// appears and the popup stays open.
				if (app.getSetting().getString("m_level", "0").equals("1")) {
					resultSelectPersonS.clear();
					tv_activity_join_person.setGravity(Gravity.LEFT);
					selectType = "all";
					ll_activity_join_number.setVisibility(View.VISIBLE);
					tv_activity_join_person.setText("所有人参与");
					pppSelectPerson.dismiss();
				} else {
					app.toast("只有大V才可以选择所有人");
				}
			}
		});
		pppSelectPerson = new PopupWindow(view,
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		pppSelectPerson.setAnimationStyle(R.style.AnimBottom);
		pppSelectPerson.setOutsideTouchable(true);
		pppSelectPerson.setFocusable(true);
		// A background drawable plus outside-touchable lets a tap outside the popup dismiss it.
		pppSelectPerson.setBackgroundDrawable(new ColorDrawable(0));
		pppSelectPerson.showAsDropDown(v);
		// 解决滑动后,就无法滑到顶部的问题
		pppSelectPerson.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				sv.scrollTo(0, 0);
			}
		});
	}

	/**
	 * 图片列表适配器
	 */
	private class PublishAdapter extends LVBaseAdapter<String> {


		public PublishAdapter(Context context, List<String> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			if (v == null) {
				v = View.inflate(PublishActivity.this.mActivity,
						R.layout.item_publish_picture, null);
			}
			ImageView iv_picture = (ImageView) v
					.findViewById(R.id.iv_publish_picture);
			final TextView tv_msg = (TextView) v.findViewById(R.id.tv_msg);
			if (list.get(position).equals("default")) {
				tv_msg.setVisibility(View.GONE);
				iv_picture.setImageResource(R.drawable.icon_add_image);
				iv_picture.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(mActivity, PhotoSelectorActivity.class);
						intent.putExtra("IMAGE_MAX", 4);
						startActivityForResult(intent, REQUEST_IMAGE);
					}
				});
				iv_picture.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {

						return true;
					}
				});
			} else {
				if (mImageUrlList.contains("default")) {
					if (position == 1) {
						tv_msg.setVisibility(View.VISIBLE);
					} else {
						tv_msg.setVisibility(View.GONE);
					}
				} else {
					if (position == 0) {
						tv_msg.setVisibility(View.VISIBLE);
					} else {
						tv_msg.setVisibility(View.GONE);
					}
				}


				String url = list.get(position);
				if (!url.startsWith("file://")) {
					url = "file://" + url;
				}
				app.getImageLoader().displayImage(url, iv_picture);
				iv_picture.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						List<String> tempUrlList = new ArrayList<String>();
						tempUrlList.addAll(mImageUrlList);
						if (tempUrlList.contains("default")) {
							// Assumes the sentinel sits at index 0. Example: for [default,A,B],
							// tapping B at position 2 opens the browser on [A,B] at index 1.
							tempUrlList.remove(0);
							imageBrower(position - 1, (ArrayList<String>) tempUrlList, true);
						} else {
							imageBrower(position, (ArrayList<String>) tempUrlList, true);
						}
					}
				});

				iv_picture.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						// With the sentinel present the entry is simply removed. In a full list of
						// four, the sentinel is put back at the front: long-pressing C in
						// [A,B,C,D] gives [default,A,B,D]. isUpdate marks the pictures as changed.
						if (mImageUrlList.size() <= 4) {
							if (mImageUrlList.contains("default")) {
								mImageUrlList.remove(position);
							} else {
								mImageUrlList.remove(position);
								mImageUrlList.add(0, "default");
							}
						}

						if (mImageUrlList.size() == 0) {
							mImageUrlList.add("default");
						}
						isUpdate = true;
						mPublishAdapter.notifyDataSetChanged();
						return true;
					}
				});
			}

			return v;

		}

	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// When the polling thread finishes, the label is set only if the stored province
			// equals the stored city; province "X" with city "X" shows "X".
			if (msg.what == 1000) {

				if (app.getSetting().getString("province", "未知")
						.equals(app.getSetting().getString("city", "未知"))) {
					tv_current_location.setText(app.getSetting().getString(
							"city", "未知"));
				}

			}

			if (msg.what == 2000) {
				// The location arrives as "P,C". If C contains P, only C is shown ("AB,ABC" shows
				// "ABC"); otherwise "P,C" is kept, and goPublish later splits that text again.
				String[] split = msg.obj.toString().split(",");
				tv_current_location
						.setText(split[1].contains(split[0]) ? split[1]
								: split[0] + "," + split[1]);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Confirming the discard dialog leaves the screen.
		if (requestCode == REQUEST_BACK && responseCode == RESULT_OK) {
			outFinsh();
		} else {
			if (requestCode == 100 && responseCode == RESULT_OK) {
				if (pppSelectPerson.isShowing()) {
					pppSelectPerson.dismiss();
				}
				List<SelectPersonS> resultTempPersonS = (List<SelectPersonS>) data.getSerializableExtra("persons");
				// An empty pick returns early and keeps earlier picks. New picks merge by uid, and
				// the label shows the total count.
				if (resultTempPersonS.size() == 0) {
					return;
				}
				for (int i = 0; i < resultTempPersonS.size(); i++) {
					resultSelectPersonS.put(resultTempPersonS.get(i).uid, resultTempPersonS.get(i));
				}
				if (resultSelectPersonS.size() > 0) {
					tv_activity_join_person.setGravity(Gravity.RIGHT);
					tv_activity_join_person.setText("选择("
							+ resultSelectPersonS.size() + ")人");
				} else {
					tv_activity_join_person.setGravity(Gravity.LEFT);
					tv_activity_join_person.setText("指定粉丝参与");
				}
				MLog.e("返回选人:" + resultSelectPersonS.toString());
			}
			if (requestCode == REQUEST_IMAGE && responseCode == RESULT_OK
					&& data != null && data.getExtras() != null) {
				// Each photo is appended at the end. At size 4 the sentinel is removed to make
				// room, so [default,A,B,C] plus D becomes [A,B,C,D]. With four real pictures the
				// photo is refused with a toast.
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
				if (photos == null || photos.isEmpty()) {
					return;
				}
				for (PhotoModel photo : photos) {
					if (is_cover) {
						if (mImageUrlList.size() == 2) {
							mImageUrlList.remove(1);
						}
						is_cover=false;
					}
					isUpdate=true;
					if (mImageUrlList.size() <= 3) {
						mImageUrlList.add(photo.getOriginalPath());
					} else if (mImageUrlList.size() == 4) {
						if (mImageUrlList.remove("default")) {
							mImageUrlList.add(photo.getOriginalPath());
						} else {
							app.toast("只能展示4张图片,可长按图片删除");
						}
					} else {
						app.toast("只能展示4张图片,可长按图片删除");
					}
				}
				mPublishAdapter.notifyDataSetChanged();
			}
			if (requestCode == REQUEST_LOCATION && responseCode == RESULT_OK && data != null) {
				// The picked city is passed through handler as message 2000 so the label is set in
				// one place.
				String location = data.getStringExtra("location");
				MLog.e("选择的人城市:" + location);
				Message msg = Message.obtain();
				msg.obj = location;
				msg.what = 2000;
				handler.sendMessage(msg);
			}
		}
	}

	private void showDateTimePicker() {
		// The picker opens 7 days ahead (604,800,000 ms, which fits in int arithmetic) and does
		// not allow past times.
		new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(listener)
				.setInitialDate(new Date(System.currentTimeMillis()+3600 * 1000 * 24 * 7))
				.setMinDate(new Date(System.currentTimeMillis()))
				.build()
				.show();

	}

	private synchronized void singleUpData(String flie) {
		if (TextUtils.isEmpty(flie)) {
			app.toast("上传图片不能为空");
		} else {
			UploadManager uploadManager = new UploadManager();
			Bitmap bitmap = MsBitmapUtils.getimage(this, flie);
			byte[] data = MsBitmapUtils.Bitmap2Bytes(bitmap);

			uploadManager.put(data, null, app.getSetting().getString("uptoken", "0"), new UpCompletionHandler() {
				@Override
				public void complete(String key, com.qiniu.android.http.ResponseInfo info,
									 JSONObject response) {
					MLog.e(response.toString());

					try {
						if (TextUtils
								.isEmpty(response.getString("hash"))) {
							app.toast("上传失败");
						} else {
							qiniuList.add("http://images.example/" + response.getString("hash"));
							if (qiniuList.size() == mImageUrlList.size()) {
								dialog2.dismiss();
							} else if (qiniuList.size() == mImageUrlList.size() - 1) {
								if (mImageUrlList.contains("default")) {
									dialog2.dismiss();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, null);
		}
	}

	/**
	 * 返回监听
	 */
	@Override
	public void onBackPressed() {
		// Same rule as the back button: leave directly only when title, content and address are
		// all empty; otherwise ask through the REQUEST_BACK dialog.
		if (TextUtils.isEmpty(et_activity_title.getText().toString()) &&
				TextUtils.isEmpty(et_activity_content.getText().toString()) &&
				TextUtils.isEmpty(et_activity_address.getText().toString())) {
			super.onBackPressed();
		} else {
			startActivityForResult(new Intent(this, AlertDialog.class).putExtra("cancel", true).putExtra("msg", "发布或(修改)未完成,真的放弃吗?"), REQUEST_BACK);
		}
	}

}

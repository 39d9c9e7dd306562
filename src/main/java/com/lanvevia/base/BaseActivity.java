/*
 * Base class for the app's screens: onCreate runs fixed hooks that subclasses override (layout,
 * view injection for both xUtils 2 and xUtils 3, listeners, one-time data), and onResume runs the
 * per-visit reload hooks. It also holds the shared helpers for network calls, the local JSON
 * cache, animated screen changes, the login prompt and its result, and message notifications.
 * Every instance listens for a "finish" broadcast, so one broadcast closes all live screens built
 * on this class.
 */
package com.lanvevia.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMMessage;
import com.easemob.util.EasyUtils;
import com.lanvevia.App;
import com.lanvevia.R;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.RegisterActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.activity.msg.hx.utils.CommonUtils;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * activity基类
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only acts while this screen
	 * exists; any broadcast with the action "finish" closes it.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if ("finish".equals(intent.getAction())) {
				MLog.e(BaseActivity.this.getLocalClassName() + "-----------close");
				BaseActivity.this.finish();
			}
		}
	};
	/**
	 * mActivity, context and activity all point to this same instance once onCreate has run.
	 */
	protected Activity mActivity;
	protected Context context;
	protected Activity activity;
	/** 友盟分享/第三方登录 */
	protected UMSocialService socialService = UMServiceFactory.getUMSocialService("com.umeng.share");

	protected Dialog mNetProgress;
	protected App app;
	/**
	 * Time of the last ACTION_DOWN that onTouchEvent saw, used to swallow rapid repeat taps.
	 */
	private long mCurrentTime;

	protected String TAG;
	
	
	// 小圈圈
	private AnimationDrawable background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of the hooks below matters: initView and initLayout must set the content view
		// before both injectors look up the annotated views, and initViews, addListener, initEvent
		// and initData run only after injection.
		super.onCreate(savedInstanceState);
		app = (App) getApplication();
		mActivity = this;
		context = this;
		activity = this;
		TAG = mActivity.getClass().getSimpleName();
		initView(savedInstanceState);
		initLayout(savedInstanceState);
		ViewUtils.inject(this);
		x.view().inject(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish");
		registerReceiver(mFinishReceiver, filter);
		initViews();
		addListener();
		initEvent();
		initData();
		
		// This is assigned only after every hook has returned, so notifyNewMessage needs onCreate
		// to have finished.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
		// These run on every resume, including the first one right after onCreate, so initData
		// runs once and then initDate and refreshData run after it.
		initDate();
		refreshData();
	}

	/** 设置布局(xUtils 2 的页面) */
	protected void initView(Bundle savedInstanceState) {
	}

	/** 每次 onResume 加载数据(xUtils 2 的页面) */
	protected void initDate() {
	}

	/** 设置布局(xUtils 3 的页面),在注入控件之前 */
	protected void initLayout(Bundle savedInstanceState) {
	}

	/** 注入控件之后初始化控件 */
	protected void initViews() {
	}

	/** 注入控件之后添加监听(xUtils 3 的页面) */
	protected void initEvent() {
	}

	/** onCreate 最后加载数据,只运行一次(xUtils 3 的页面) */
	protected void initData() {
	}

	/** 回到本页面时(onResume)刷新 */
	protected void refreshData() {
	}

	@Override
	protected void onDestroy() {
		try {
			// A failure in the parent's onDestroy is only printed, so the receiver below is still
			// unregistered.
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unregisterReceiver(mFinishReceiver);
		
		// This is set only if startAnimation was called, and stopping it keeps the frame animation
		// from running after the screen is gone.
		if(background!=null){
			background.stop();
		}
	}

	/**
	 * 添加监听事件
	 */
	protected void addListener() {
	}

	@OnClick({})
	public void onClick(View v) {
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		JPushInterface.onPause(this);
		super.onPause();
	}

	/**
	 * 打开网络进度条,加载网络数据
	 * 
	 * @param url
	 * @param params
	 * @param callBack
	 */
	protected void loadNetData(HttpRequest.HttpMethod method, String url,
			final RequestParams params, final RequestCallBack<String> callBack) {
		loadNetData(true, method, url, params, callBack, false);
	}

	/**
	 * 请求网络数据
	 * 
	 * @param url
	 * @param params
	 * @param callBack
	 */
	protected void loadNetData(String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		loadNetData(true, HttpRequest.HttpMethod.POST, url, params, callBack, false);
	}

	/**
	 * 加载网络数据
	 * 
	 * @param isProcess
	 *            打开进度条
	 * @param url
	 * @param params
	 * @param callBack
	 * @param cancelable
	 *            进度条能取消
	 */
	protected void loadNetData(boolean isProcess, HttpRequest.HttpMethod method,
			String url, RequestParams params,
			final RequestCallBack<String> callBack, boolean cancelable) {
		// The url is a path that gets appended to the app's fixed base address. With no network
		// the user gets a toast and the callback is never called.
		if (app.checkNetworkInfo()) {
			if (isProcess) {
				// The dialog is kept in mNetProgress and is not dismissed here, so the callback or
				// the caller has to close it.
				mNetProgress = DialogUtils.progressDialogNoProgressBar(this,
						null, "正在加载中", cancelable);
			}
			app.mHttpUtils.send(method,
					"http://www.app.example/" + url, params, callBack);
		} else {
			app.toast("没有可用网络", false);
		}
	}

	/**
	 * 请求网络数据,不显示进度条
	 * 
	 * @param url
	 * @param params
	 * @param callBack
	 */
	protected void newNetData(String url, RequestParams params,
			MyRequestCallBack callBack) {
		if (app.checkNetworkInfo()) {
			// This works like loadNetData but shows no progress dialog and always sends a POST.
			app.mHttpUtils.send(HttpRequest.HttpMethod.POST, "http://www.app.example/" + url,
					params, callBack);
		} else {
			app.toast("没有可用网络", false);
		}
	}

	/**
	 * xUtils 3 请求:检查网络,补上 token,POST 到 params 的地址
	 */
	protected void sendRequest(org.xutils.http.RequestParams params, HttpCallback callBack) {
		if (!app.checkNetworkInfo()) {
			app.toast("没有可用网络", false);
			return;
		}
		// A token that the caller has already put in the body is kept, and only a missing one is
		// filled from the saved settings. If nothing is saved, an empty string is sent.
		if (!params.getBodyParams().containsKey("token")) {
			params.addBodyParameter("token", app.getSetting().getString("token", ""));
		}
		app.mHttpUtils.send(HttpRequest.HttpMethod.POST, params.getUri(), params, callBack);
	}

	/**
	 * 同上,pairs 为 "键=值",body 里还没有的键补上
	 */
	protected void sendRequest(org.xutils.http.RequestParams params, List<String> pairs, HttpCallback callBack) {
		// The text is split at the first '=': "page=2" gives key page and value "2", "a=b=c" gives
		// key a and value "b=c", and "flag" with no '=' gives key flag and an empty value. Keys
		// already in the body, or repeated earlier in the list, keep their first value.
		for (String pair : pairs) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			if (!params.getBodyParams().containsKey(key)) {
				params.addBodyParameter(key, i < 0 ? "" : pair.substring(i + 1));
			}
		}
		sendRequest(params, callBack);
	}

	/** 本地缓存的 json */
	protected String getCache(String key) {
		// This reads the private "cache" preferences and returns an empty string when the key has
		// never been stored.
		return getSharedPreferences("cache", MODE_PRIVATE).getString(key, "");
	}

	protected void putCache(String key, String json) {
		// commit writes the value synchronously, so a getCache call right after this sees the new
		// value.
		getSharedPreferences("cache", MODE_PRIVATE).edit().putString(key, json).commit();
	}

	/** 拨号 */
	protected void callPhone(long phone) {
		// ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/** 用户主页 */
	protected void openUserInfo(String uid) {
		startActivity(new Intent(this, SpaceActivity.class).putExtra("uid", uid));
	}

	/**
	 * 结束当前页面,后退动画
	 */
	protected void outFinsh() {
		finish();
		overridePendingTransition(R.anim.tran_out_2_left,
				R.anim.tran_out_2_right);
	}

	/**
	 * 前进动画
	 */
	protected void inActivity(Intent intent, boolean closeSuper) {
		startActivity(intent);
		overridePendingTransition(R.anim.tran_in_2_left,
				R.anim.tran_in_2_right);
		// super.finish() calls the parent's finish directly, so a subclass override of finish is
		// not run.
		if (closeSuper)
			super.finish();
	}

	/**
	 * 反回结果
	 * 
	 * @param intent
	 * @param requestCode
	 */
	protected void inStartActivity(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.tran_in_2_left,
				R.anim.tran_in_2_right);
	}

	/**
	 * 后退动画
	 * 
	 * @param intent
	 * @param closeSuper
	 */
	protected void outActivity(Intent intent, boolean closeSuper) {
		startActivity(intent);
		// Unlike inActivity, this finishes the current screen before it applies the backward
		// transition.
		if (closeSuper)
			super.finish();
		overridePendingTransition(R.anim.tran_out_2_left,
				R.anim.tran_out_2_right);
	}

	/**
	 * 启动意见反馈
	 */
	protected void startFeedbackActivity() {
		new FeedbackAgent(this).startFeedbackActivity();
	}

	@Override
	public void onBackPressed() {
		// On the home screen, back is handed to the app along with the current time instead of
		// closing the activity.
		if (this instanceof HomeActivity) {
			app.onKeyBack(System.currentTimeMillis(), this);
		} else {
			super.onBackPressed();
		}
	}

	// 图片查看器
	public void imageBrower(int position, ArrayList<String> urls,
			boolean whatIsUrl) {
		// The extra names "image_urls", "image_index" and "whatIsUri" are the keys under which
		// ImagePagerActivity receives the list, the start position and the flag.
		if (getApplicationContext() != null) {
			Intent intent = new Intent(this, ImagePagerActivity.class);
			// 要显示的图片
			intent.putExtra("image_urls", urls);
			intent.putExtra("image_index", position);
			intent.putExtra("whatIsUri", whatIsUrl);
			startActivity(intent);
		}

	}

	// 是否登录
	public static int IS_LOGIN = 7;

	/**
	 * When the user is not logged in, this opens the AlertDialog screen and returns false right
	 * away. The user's choice arrives later in onActivityResult under IS_LOGIN.
	 */
	protected boolean isLogin() {
		if (!app.isLogin()) {
			startActivityForResult(
					new Intent(this, AlertDialog.class)
							.putExtra("msg", "您有帐号吗？").putExtra("cancel", true)
							.putExtra("cancle", "注册").putExtra("btn_ok", "登录"),
					IS_LOGIN);
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.e(TAG+" BaseActivity run");
		if (requestCode == IS_LOGIN) {
			// The dialog's cancel button carries the label "注册", so cancelling leads to
			// registration, while the OK button, labelled "登录", leads to login.
			if (resultCode == AlertDialog.DIALOG_cancel)
			{
				MLog.e("取消");
				startActivity(new Intent(mActivity,RegisterActivity.class));//注册页面
			}
			else if (resultCode == Activity.RESULT_OK) {
				MLog.e("OK");
				startActivity(new Intent(mActivity,LoginActivity.class));// 登录页面
			}
			return;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean onTouchEvent;
		// ACTION_DOWN deliberately has no break when it is slow, so it falls into default and
		// reaches the parent. For example, with downs at 1000, 1300 and 1700 ms, the second (300
		// ms gap) and the third (400 ms gap) are both swallowed, because mCurrentTime moves on
		// each time.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (System.currentTimeMillis() - mCurrentTime < 500) {
				onTouchEvent = true;
				mCurrentTime = System.currentTimeMillis();
				break;
			} else {
				mCurrentTime = System.currentTimeMillis();
			}

		default:
			onTouchEvent = super.onTouchEvent(event);
			break;
		}
		return onTouchEvent;
	}

//	===============================消息接收===================================

	private static final int notifiId = 11;
	protected NotificationManager notificationManager;

	/**
	 * 显示通知栏提示
	 * 
	 * @param message
	 */
	protected void notifyNewMessage(EMMessage message) {
		// 判断app是否在前台
		if (EasyUtils.isAppRunningForeground(this)) {
			// The notification is only built when the app is in the foreground.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this);
			mBuilder.setSmallIcon(this.getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true);

			String ticker = CommonUtils.getMessageDigest(message, this);
			String st = getResources().getString(R.string.expression);
			if (message.getType() == EMMessage.Type.TXT) {
				// In text messages, every 2- or 3-character token in square brackets is replaced
				// with the expression string. For example, "hi[ab]" becomes "hi" followed by that
				// string.
				ticker = ticker.replaceAll("\\[.{2,3}\\]", st);
			}
			mBuilder.setTicker(
					message.getFrom() + ": " + ticker);
			Notification notification = mBuilder.build();
			
			// 发送通知后立即取消,只显示ticker
			notificationManager.notify(notifiId, notification);
			notificationManager.cancel(notifiId);
		}
	}
	
	protected void startAnimation(ImageView imageView) {
		// The view's background must be an AnimationDrawable or the cast throws. It is kept in a
		// field so that onDestroy can stop it.
		background = (AnimationDrawable) imageView.getBackground();
		background.start();
	}

	/** 停止 startAnimation 的动画 */
	protected void hideLoading(ImageView imageView) {
		((AnimationDrawable) imageView.getBackground()).stop();
	}
}

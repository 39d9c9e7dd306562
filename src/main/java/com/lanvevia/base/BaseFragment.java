/*
 * Base class for fragments: onCreate takes the host activity and the App from the host,
 * onCreateView builds the view through initView and then injects it and adds listeners, and
 * onActivityCreated loads data through initData. It provides network calls that check connectivity
 * first, Umeng page tracking on show and hide, and login and real-name checks. Those checks open a
 * dialog, and the fragment's onActivityResult handles the button the user picks.
 */
package com.lanvevia.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevia.App;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.RegisterActivity;
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.activity.my.MyRenZhengActivity;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * fragment基类
 */
public abstract class BaseFragment extends Fragment {
	protected FragmentActivity mContext;
	protected App app;
	protected View rootView;
	protected String TAG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() instanceof HomeActivity)
			mContext = (HomeActivity) getActivity();
		else
			mContext = getActivity();
		app = (App) mContext.getApplication();
		// TAG comes from the host activity's class, not this fragment's, so log lines show the
		// activity name.
		TAG = mContext.getClass().getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The subclass's initView must return the root view, because the injector looks up
		// annotated views inside it before addListener runs.
		rootView = initView(inflater);
		ViewUtils.inject(this, rootView);
		addListener();
		return rootView;
	}

	/**
	 * 初始化界面
	 */
	protected abstract View initView(LayoutInflater inflater);

	/**
	 * 初始化数据
	 */
	protected abstract void initData(Bundle savedInstanceState);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Data loads only here, after the view exists and the host activity has finished onCreate.
		initData(savedInstanceState);
	}

	/**
	 * 添加事件监听器
	 */
	protected void addListener() {
	}

	public View getRootView() {
		return rootView;
	}

	/**
	 * 获取网络数据
	 * 
	 * @param url
	 * @param params
	 * @param callBack
	 */
	protected void loadNetData(HttpRequest.HttpMethod method, String url,
			final RequestParams params, final RequestCallBack<String> callBack,
			boolean cancelable) {
		// This shows no progress dialog. Without a network the user gets a toast and the callback
		// is never called.
		if (app.checkNetworkInfo()) {
			app.mHttpUtils.send(method,
					"http://www.app.example/"
							+ url, params, callBack);
		} else {
			app.toast("没有可用网络", false);
		}
	}

	protected void loadNetData(HttpRequest.HttpMethod method, String url,
			final RequestParams params, final RequestCallBack<String> callBack) {
		loadNetData(method, url, params, callBack, false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Page tracking uses the fragment's own class name, so the end and start calls pair up
			// across hide and show.
			MobclickAgent.onPageEnd(getClass().getSimpleName());
			MLog.e("关闭了" + getClass().getSimpleName());
		} else {
			MLog.e("打开" + getClass().getSimpleName());
			MobclickAgent.onPageStart(getClass().getSimpleName());
		}
	}

	/**
	 * 获取网络数据
	 * 
	 * @param url
	 * @param params
	 * @param callBack
	 */
	protected void getNetData(String url, RequestParams params,
			MyRequestCallBack callBack) {
		// This always sends a POST with no progress dialog.
		loadNetData(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	// 实名认证
	public static int IS_RENZHENG = 5;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.e(TAG+"```BaseFragment```  run");
		// The request code is shared with BaseActivity, and the buttons are handled the same way
		// here, because the fragment starts the dialog itself and so receives its result.
		if (requestCode == BaseActivity.IS_LOGIN) {
			if (resultCode == AlertDialog.DIALOG_cancel)
				startActivity(new Intent(mContext,RegisterActivity.class));//注册页面
			else if (resultCode ==  Activity.RESULT_OK) {
				startActivity(new Intent(mContext,LoginActivity.class));// 登录页面
			}
		} else if (requestCode == IS_RENZHENG) {
			// The dialog's cancel button carries the label "认证" and opens verification, while the
			// OK button, labelled "取消", does nothing.
			if (resultCode == AlertDialog.DIALOG_cancel)
				startActivity(new Intent(mContext, MyRenZhengActivity.class));// 认证
		}
	}

	protected boolean isLogin() {
		if (!app.isLogin()) {
			startActivityForResult(
					new Intent(mContext, AlertDialog.class).putExtra("msg",
							"您有帐号吗？")
							.putExtra("cancel", true).putExtra("cancle", "注册")
							.putExtra("btn_ok", "登录"), BaseActivity.IS_LOGIN);
			return false;
		}
		return true;
	}

	protected boolean isRealstatus() {
		// The login check comes first and may open its own dialog. Only a logged-in user whose
		// saved "realstatus" equals "1" passes, and a missing value counts as not verified.
		if (isLogin()) {
			if (!app.getSetting().getString("realstatus", "").equals("1")) {
				startActivityForResult(
						new Intent(mContext, AlertDialog.class)
								.putExtra("cancle", "认证")
								.putExtra("cancel", true)
								.putExtra(
										"msg",
										"必须实名认证通过后才可以接单").putExtra("btn_ok",
										"取消"), IS_RENZHENG);
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	 // 图片查看器
		public void imageBrower(int position, ArrayList<String> urls,
				boolean whatIsUrl) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				// 要显示的图片
				intent.putExtra("image_urls", urls);
				intent.putExtra("image_index", position);
				intent.putExtra("whatIsUri", whatIsUrl);
				startActivity(intent);
		}
	
}

/*
 * Application object that holds shared services: the HTTP helper, the location client, the
 * database manager and the image loader. It also exposes static access to itself. Location results
 * are written into the "lanvevia" preferences, and screens such as SelectLocationActivity read the
 * province and city back from there. The three preference getters each open a named file, so every
 * call with the same name reaches the same stored data. It also holds small helpers for toasts,
 * connectivity, the login check and double-back exit.
 */
package com.lanvevia;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.lidroid.xutils.HttpUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.xutils.DbManager;

import java.util.Map;

/**
 * 应用对象:网络、图片、定位、数据库和偏好设置
 */
public class App extends Application {

	/**
	 * Set in onCreate; getInstance returns null before the application has been created.
	 */
	private static App instance;
	public HttpUtils mHttpUtils;
	public LocationClient mLocationClient;
	private DbManager dbManager;
	private long mBackTime;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mHttpUtils = new HttpUtils();
		mLocationClient = new LocationClient(this);
		dbManager = new DbManager(this);
		// 定位结果存入设置: 发布页读省市, 地图和附近的人读经纬度
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Every field is stored as a string, with latitude and longitude turned into text
				// by concatenation with "".
				getSetting().edit().putString("province", location.getProvince()).putString("city", location.getCity())
						.putString("lat", "" + location.getLatitude()).putString("lng", "" + location.getLongitude()).commit();
			}
		});
		// The global ImageLoader must be initialized here before any screen calls
		// getImageLoader().displayImage.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static App getInstance() {
		return instance;
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/** 用户信息(token、uid、username…),推送 "clear" 时清空 */
	public SharedPreferences getSetting() {
		return getSharedPreferences("lanvevia", MODE_PRIVATE);
	}

	/** 聊天对象 id → 订单(SendConsultBean)的 json */
	public SharedPreferences getConsultPreferences() {
		return getSharedPreferences("consult", MODE_PRIVATE);
	}

	/** 引导页是否已看过:"isOne"、"isOneHome" */
	public SharedPreferences getUrlSharedPreferences() {
		return getSharedPreferences("url", MODE_PRIVATE);
	}

	/**
	 * Returns every entry in the "lanvevia" file, including the token and the stored password, not
	 * only the profile fields.
	 */
	public Map<String, ?> getUserInfoMap() {
		return getSetting().getAll();
	}

	public DbManager getDbManager() {
		return dbManager;
	}

	public void toast(String msg) {
		toast(msg, false);
	}

	public void toast(String msg, boolean isLong) {
		Toast.makeText(this, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public boolean checkNetworkInfo() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isLogin() {
		// Logged in means only that a non-empty token is stored; the token is not checked against
		// the server.
		return !TextUtils.isEmpty(getSetting().getString("token", ""));
	}

	/** 两秒内再按一次返回键退出 */
	public void onKeyBack(long time, Activity activity) {
		// A press at 10000 ms with mBackTime 0 shows the toast and records 10000. A press at 11500
		// ms differs by 1500, which is at most 2000, so the activity finishes. Because mBackTime
		// starts at 0, the first press with any time above 2000 shows the toast.
		if (time - mBackTime > 2000) {
			mBackTime = time;
			toast("再按一次退出程序");
		} else {
			activity.finish();
		}
	}

	/** 打开会话即已读 */
	public void onConversationOpened() {
		// Writing false removes the unread dot that HomeActivity.showMsg draws.
		getSetting().edit().putBoolean("isRead", false).commit();
	}
}

// Plain stand-in for the JPush client SDK in this project: no push service, so no broadcast is ever sent; the
// push time is kept in the preferences "jpush" as the SDK keeps it, the other calls do nothing. The action/extra
// strings are those the push receiver and its manifest filter use.
package cn.jpush.android.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * The callback is never called here, unlike JPush, which reports the result.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
	}

	/** The week days (0 = Sunday) and hours pushes may arrive in; no days: none arrive. */
	public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
		context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit()
				.putString("push_days", TextUtils.join(",", new TreeSet<Integer>(weekDays)))
				.putString("push_hours", startHour + "-" + endHour).commit();
	}
}

/*
 * Handles JPush broadcasts by action. The custom message "clear" wipes the "lanvevia" preferences
 * and deletes the files in the app's databases directory. A received notification marks the
 * "isRead" flag true, signals the home screen, and stores permtype or realstatus from the extras
 * JSON. An opened notification starts a screen chosen by "type" and passes it "target_id".
 * Registration broadcasts do nothing, and other actions are only logged.
 */
package com.lanvevia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.lanvevia.App;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.utils.MLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkReceiver extends BroadcastReceiver {
	public static final String TAG = "TalkReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "onReceive - " + intent.getAction());
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// Only the exact text "clear" triggers the wipe; any other custom message is just
			// printed.
			if (bundle.getString(JPushInterface.EXTRA_MESSAGE).equals("clear")) {
				SharedPreferences sp = context.getSharedPreferences("lanvevia", 0);
				sp.edit().clear().commit();

				// Takes the parent of the files directory, so a files path of "/x/files" gives
				// "/x" and the databases directory is its sibling.
				String fielPath = context.getFilesDir().getAbsolutePath().substring(0, context.getFilesDir().getAbsolutePath().lastIndexOf("/"));
				MLog.e("根目录:" + fielPath);
				File file = new File(fielPath + "/databases");

				String[] str = file.list();
				// list() returns null when the directory is missing or unreadable; the empty array
				// turns the loop into a no-op.
				if (str == null) {
					str = new String[0];
				}

				for (String string : str) {
					File f = new File(file.getAbsolutePath() + "/" + string);
					// Only entries directly inside databases are removed; File.delete returns
					// false for a non-empty subdirectory, and the result is ignored.
					f.delete();
					MLog.e("开始清除文件" + string);
				
				}
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			System.out.println("收到了通知" + bundle.getString(JPushInterface.EXTRA_EXTRA));
			try {
				//发送监听者
				App.getInstance().getSetting().edit().putBoolean("isRead", true).commit();
				if (HomeActivity.mHomeActivity != null) {
					// The message is sent only while the static home activity reference is set;
					// otherwise only the stored flag records the new notification.
					HomeActivity.mHomeActivity.mHandler.sendEmptyMessage(1000);
				}
				//添加认证字段
				JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
				String type = jsonObject.getString("type");
				String value = jsonObject.getString("value");
				if (type.equals("permtype")) {
					App.getInstance().getSetting().edit().putString("permtype", value).commit();
				}else if (type.equals("realstatus"))
				{
					App.getInstance().getSetting().edit().putString("realstatus", value).commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			MLog.e("用户点击打开了通知" + bundle.getString(JPushInterface.EXTRA_EXTRA));
			try {
				JSONObject jsonObject = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
				String type = jsonObject.getString("type");
				String target_id = jsonObject.getString("target_id");
				// Both keys must exist and be non-empty; a missing key throws JSONException, so no
				// screen opens.
				if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(target_id)) {
					if (type.equals("consult")) {
						Intent i = new Intent(context,ConsultDetailsActivity.class);
						i.putExtra("cid", target_id);
						// NEW_TASK is required because a receiver's context is not an activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}else if (type.equals("activity")) {
						Intent i = new Intent(context,ActivityDetailsActivity.class);
						i.putExtra("aid", target_id);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
					else if (type.equals("follow")) {
						Intent i = new Intent(context,SpaceActivity.class);
						i.putExtra("uid", target_id);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}else {
						Intent i = new Intent(context,MessageActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(i);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}

}

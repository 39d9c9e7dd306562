/*
 * A base xUtils string callback that shows a loading dialog in onStart unless notSystem is set,
 * and dismisses it on success or failure. It unwraps the server's JSON envelope. With isAll the
 * raw body goes to success; otherwise status "1" passes info_data to success. A login or
 * expired-token message sends the user to LoginActivity, and any other message opens an alert
 * screen and calls error. Subclasses implement success and may override error.
 */
package com.lanvevia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyRequestCallBack extends RequestCallBack<String> {
   
    /**
     * Created only in onStart, and only when notSystem is false; onSuccess and onFailure rely on
     * onStart having run first before they dereference it.
     */
    private Dialog dialogmNetProgress;
    private Activity mActivity;
    private boolean isAll;
    private boolean notSystem;
    private boolean reError;
    /**
     * Static, so it is shared by every instance and counts all requests that showed the dialog.
     */
    private static int count;
    /**
     * With notSystem left false, this constructor always shows the loading dialog.
     */
    public MyRequestCallBack(Activity mActivity) {
		this.mActivity = mActivity;
		isAll=false;
	}
    
    public MyRequestCallBack(Activity mActivity, boolean isAll ) {
    	this.mActivity = mActivity;
		this.isAll=isAll;
  	}
    
    public MyRequestCallBack(Activity mActivity , boolean isAll , boolean notSystem) {
		this.mActivity = mActivity;
		this.isAll=isAll;
		this.notSystem=notSystem;
	}
  	
    public MyRequestCallBack(Activity mActivity,boolean isAll,boolean notSystem,boolean reError)
    {
    	this.mActivity = mActivity;
		this.isAll=isAll;
		this.notSystem=notSystem;
		this.reError=reError;
    }
    
    public abstract void success(String result);
    public void error(String result)
    {
    	
    }
    
    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
    	if (!notSystem) {
    		if (dialogmNetProgress.isShowing()) {
    			dialogmNetProgress.dismiss();
         	}
		}
    	
        MLog.e("网络请求数据" + responseInfo.result);
        try {
            JSONObject json = new JSONObject(responseInfo.result.toString());
			// The body is parsed before this check, so even with isAll a non-JSON response goes to
			// the catch instead of to success.
			if (isAll) {
				success(responseInfo.result);
				return;
			}
            // Android's getString turns a numeric 1 into "1", so a number or a string status both
            // match.
            if (json.getString("status").equals("1")) {
            	success(json.getString("info_data"));
            } else {
            	// Both login messages restart LoginActivity with "clear" set to true and do not
            	// call error; only the expired-token case also shows a toast.
            	if ("帐号未登录".equals(json.getString("message"))) {
            		
				Intent intent=new Intent(mActivity , LoginActivity.class);
				intent.putExtra("clear", true);
				mActivity.startActivity(intent);	
				}else if("你的token已过期".equals(json.getString("message")))
				{
				Intent intent=new Intent(mActivity , LoginActivity.class);
				intent.putExtra("clear", true);
				mActivity.startActivity(intent);
				Toast.makeText(mActivity, "帐号已过期,请重新登录", Toast.LENGTH_SHORT).show();
				}else 
				{
				 mActivity.startActivity(new Intent(mActivity,AlertDialog.class).putExtra("isCanceShow", true).putExtra("msg", json.getString("message")));
					error(json.getString("message"));
				}
            }
        } catch (JSONException e) {
        	// Any JSON failure, including a missing "status", "info_data" or "message" key, is
        	// reported as a network problem.
        	error("请检查您的网络环境");
        	Toast.makeText(mActivity, "请检查您的网络环境", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
    }

    
    @Override
    public void onFailure(HttpException error, String msg) {
    	if (!notSystem) {
    		if (dialogmNetProgress.isShowing()) {
        		dialogmNetProgress.dismiss();
			}
		}
    	
    	error(msg);//网络访问失败
        MLog.e("错误日志" + msg);
    }

    @Override
    public void onStart() {
		super.onStart();
		if (!notSystem) {
			dialogmNetProgress=DialogUtils.progressDialogNoProgressBar(mActivity, null, "正在加载中", true);
			// Pre-increment, so the first request logs 1.
			MLog.e("您已经使用过网络:"+ ++count+"次了");
		}
	}
}

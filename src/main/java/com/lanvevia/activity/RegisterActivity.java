/*
 * Runs a registration screen that first asks a server to text a verification code to a phone
 * number, then submits number, password and code, and on success logs in with the same
 * credentials. Two flags link the steps: isSendSms stops a second code request while one is
 * pending, and isStartThread keeps only one countdown worker running. The worker decrements
 * NumberCount once a second and posts message 1000 to the handler, which relabels the resend
 * button on the UI thread and clears both flags at zero. A successful login stores the returned
 * profile in settings and moves on to RegisterDataActivity.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends BaseActivity {

    @ViewInject(R.id.iv_back)
    ImageView iv_back;//返回按钮
    @ViewInject(R.id.tv_title)
    TextView tv_title;//注册标题
    @ViewInject(R.id.tv_message)
    TextView tv_message;//提示信息
    @ViewInject(R.id.et_phome)
    EditText et_phome;//手机号码
    @ViewInject(R.id.et_pword)
    EditText et_pword;//密码
    @ViewInject(R.id.et_code)
    EditText et_code;//验证码
    @ViewInject(R.id.tv_register)
    TextView tv_next;//下一步
    @ViewInject(R.id.tv_get_code)
    TextView tv_get_code;//获取验证码


    /**
     * Set when a countdown worker starts; only the handler clears it, once the count reaches zero.
     */
    private boolean isStartThread = false;//特殊标记 防止重复启动线程
    /**
     * Set when the SMS request succeeds; cleared when the countdown ends or when a registration
     * attempt is rejected, so another code can then be requested.
     */
    private boolean isSendSms = false;//是否发送了短信

    /**
     * Seconds left before a new code may be sent; the worker thread writes it and the handler
     * reads it.
     */
    private int NumberCount;//倒数时间

    /**
     * Built with the no-argument constructor, so messages are handled on the thread that created
     * the activity, the UI thread, which lets a background worker update tv_get_code through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // For example, after the worker takes 120 down to 45 the button reads "45秒重发";
                    // when the value posted is 0 the flags reset instead.
                    if (NumberCount > 0) {
                        tv_get_code.setText(NumberCount + "秒重发");
                    } else {
                        // Clearing both flags here is what lets the next tap on tv_get_code
                        // request a fresh code and start a new countdown.
                        isStartThread = false;
                        isSendSms = false;
                        tv_get_code.setText("再次发送");
                    }
                    break;

            }
        }
    };


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.register);

    }

    @Override
    protected void initDate() {
        tv_title.setText("注册(1/2)");
        tv_next.setText("下一步");
    }

    /**
     * The injection library routes taps on these three views to this method, so a new clickable
     * view needs its id listed here as well as a case below.
     */
    @OnClick({R.id.iv_back, R.id.tv_get_code, R.id.tv_register})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                outFinsh();
                break;
            case R.id.tv_register:
                // Checks run in order and stop at the first failure: phone empty, no network,
                // password empty, password under 6 characters, code empty; only when all pass is
                // the server called.
                if (TextUtils.isEmpty(et_phome.getText().toString())) {
                    app.toast("手机号不为能为空", false);
                } else if (!app.checkNetworkInfo()) {
                    app.toast("请先连接网络");
                } else if (TextUtils.isEmpty(et_pword.getText().toString())) {
                    app.toast("密码不能为空", false);
                } else if (et_pword.getText().toString().length() < 6) {
                    app.toast("密码必须大于等于6位");
                } else if (TextUtils.isEmpty(et_code.getText().toString())) {
                    app.toast("验证码不能为空", false);
                } else {

                    register();
                }
                break;
            case R.id.tv_get_code:
                checkInfoSendMsg();
                break;

            default:
                break;
        }
    }

    /**
     * 验证输入信息 并且发送验证码
     */
    private void checkInfoSendMsg() {
        if (TextUtils.isEmpty(et_phome.getText().toString())) {
            app.toast("手机号不为能为空", false);
        } else if (et_phome.getText().toString().length() != 11) {
            app.toast("手机长度必须11位");
        } else if (!app.checkNetworkInfo()) {
            app.toast("请先连接网络");
        } else {
            // While a code is pending, repeated taps only show a toast, so the server is not asked
            // to send another SMS.
            if (!isSendSms) {
                RequestParams params = new RequestParams();
                params.addBodyParameter("tel", et_phome.getText().toString());
                newNetData("Api/Utils/sendSms", params, new MyRequestCallBack(mActivity) {
                    @Override
                    public void success(String info_data) {
                        // Set only in the success callback, so a failed request leaves the button
                        // usable for a retry.
                        isSendSms = true;
                        tv_message.setText("请稍等，您的手机" + et_phome.getText().toString() + "\n" + "您会收到一条包含4位数字验证码短信\n5分钟有效");
                        // Guards against a second worker: after a rejected registration clears
                        // isSendSms, a new code can be sent while the first countdown is still
                        // running, and this keeps that countdown going instead of starting
                        // another.
                        if (!isStartThread) {
                            // 120 seconds; the worker posts 120 updates, ending with the one that
                            // shows zero and resets the flags.
                            NumberCount = 120;
                            isStartThread = true;
                            startThread();

                        }
                    }
                });
            } else {
                app.toast("短信已发送请耐心等待", false);
            }
        }
    }

    /**
     * 启动线程 倒数计时
     */
    private void startThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decrementing before sleeping means the first label appears about one second
                    // after the start, showing 119.
                    while (NumberCount > 0) {
                        NumberCount--;
                        Thread.sleep(1000);
                        // Message 1000 is the only case the handler acts on.
                        handler.sendEmptyMessage(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * 注册
     */
    private void register() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("account", et_phome.getText().toString());
        params.addBodyParameter("password", et_pword.getText().toString());
        params.addBodyParameter("type", "1");
        params.addBodyParameter("verCode", et_code.getText().toString());
        // The callback receives the raw response body and reads status and message from it itself.
        newNetData("api/member/register/t/account", params, new MyRequestCallBack(mActivity, true) {
            @Override
            public void success(String info_data) {
                MLog.e(info_data);
                try {
                    JSONObject json = new JSONObject(info_data);
                    // Only the string "1" counts as success; any other status is treated as a
                    // rejection and shows the server's message.
                    if (json.getString("status").equals("1")) {
                        login();
                    } else {
                        // Lets the user ask for a new code right away, since the one entered was
                        // not accepted.
                        isSendSms = false;
                        tv_get_code.setText("再次发送");
                        app.toast(json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 登陆
     */
    private void login() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("account", et_phome.getText().toString());
        params.addBodyParameter("password", et_pword.getText().toString());

        // Logs the account already held in the app's user info map, before the login request is
        // sent.
        Log.d(TAG, (String) app.getUserInfoMap().get("account"));
        newNetData("Api/Member/login", params, new MyRequestCallBack(mActivity, false, true) {
            @Override
            public void success(String data) {
                try {
                    JSONObject info_data = new JSONObject(data);
                    // All getString calls are evaluated before commit, so if any key is missing
                    // the JSONException skips both the commit and the navigation, and no partial
                    // profile is saved.
                    app.getSetting().edit()
                            .putString("uid", info_data.getString("uid"))
                            .putString("account", info_data.getString("account"))
                            .putString("username", info_data.getString("username"))
                            .putString("password", et_pword.getText().toString())
                            .putString("token", info_data.getString("token"))
                            .putString("emailstatus", info_data.getString("emailstatus"))
                            .putString("avatarstatus", info_data.getString("avatarstatus"))// 上传头像
                            .putString("mobilestatus", info_data.getString("mobilestatus"))
                            .putString("realstatus", info_data.getString("realstatus"))
                            .putString("m_level", info_data.getString("m_level"))
                            .putString("avatar_img", info_data.getString("avatar_img"))
                            .putString("gender", info_data.getString("gender"))

                            .putString("uptoken", info_data.getString("uptoken"))// 上传文件令牌
                            .putString("incity", info_data.getString("incity"))
                            .putString("profession", info_data.getString("profession"))
                            .putString("interest", info_data.getString("interest"))

                            .putString("easemob_user", info_data.getString("easemob_user"))
                            .putString("remark", info_data.getString("remark"))
                            .putString("inprovince", info_data.getString("inprovince"))
                            .putString("resource", info_data.getString("resource"))
                            .putString("easemob_pass",  info_data.getString("easemob_pass"))
                            .putString("permtype", info_data.getString("permtype"))
                            .commit();

                    // The true flag is passed through to the base class's inActivity together with
                    // the next screen's intent.
                    Intent registerData = new Intent(mActivity, RegisterDataActivity.class);
                    inActivity(registerData, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}

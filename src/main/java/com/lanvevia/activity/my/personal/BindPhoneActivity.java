/*
 * Lets the user request an SMS verification code for a phone number and then bind that number by
 * submitting it with the code. Tapping the send label checks the number, posts it, and on success
 * starts a 120-second countdown. The countdown runs on a background thread that posts one message
 * per second to the handler, which updates the label on the UI thread. Two flags are shared by the
 * request callback, the thread and the handler: smsSent refuses a new request until the countdown
 * ends or binding fails, and countingDown stops a second countdown thread from starting.
 */
package com.lanvevia.activity.my.personal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.HttpCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BindPhoneActivity extends BaseActivity {
    @ViewInject(R.id.et_bindphone)
    EditText phoneInput;
    @ViewInject(R.id.et_bindcode)
    EditText codeInput;
    //发送
    @ViewInject(R.id.tv_sendcode)
    TextView sendCodeText;
    @ViewInject(R.id.btn_bind_ok)
    Button bindOkButton;
    //标题
    @ViewInject(R.id.tv_title)
    TextView titleText;
    @ViewInject(R.id.tv_register)
    TextView registerText;
    @ViewInject(R.id.iv_back)
    ImageView backImage;
    //定时器控制
    private int countdown;
    private boolean countingDown = false;
    private boolean smsSent = false;

    @Override
    protected void initLayout(Bundle savedinstance) {
        setContentView(R.layout.bindphone);
    }

    @Override
    protected void initViews() {
        // The title bar's right-hand action is not used on this screen. INVISIBLE hides it but
        // keeps its layout space.
        registerText.setVisibility(View.INVISIBLE);
        titleText.setText("绑定手机");
    }

    @Event(value = {R.id.tv_sendcode, R.id.btn_bind_ok, R.id.iv_back})
    private void Onclick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sendcode:
                sendSmsCode();
                break;
            case R.id.btn_bind_ok:
                // Binding checks the network first and then that both fields are filled in. The
                // 11-character length rule is applied only when sending the code.
                if (!app.checkNetworkInfo()) {
                    app.toast("请先连接网络");
                    return;
                }
                if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                    app.toast("手机号不为能为空", false);
                    return;
                }
                if (TextUtils.isEmpty(codeInput.getText().toString())) {
                    app.toast("验证码不能为空", false);
                    return;
                }
                bindPhone();
                break;
            default:

                break;
        }
    }

    private void sendSmsCode() {

        if (TextUtils.isEmpty(phoneInput.getText().toString())) {
            app.toast("手机号不为能为空", false);
            return;
        }
        // Only the length is tested. For example, a 10-character entry is rejected, but the
        // characters themselves are not checked here.
        if (phoneInput.getText().toString().length() != 11) {
            app.toast("手机长度必须11位");
            return;
        }
        if (!app.checkNetworkInfo()) {
            app.toast("请先连接网络");
            return;
        }

        // smsSent stays true from a successful send until the countdown reaches zero or a bind
        // attempt fails.
        if (!smsSent) {
            RequestParams params = new RequestParams(ApiUrls.getUrl("Utils/sendSms"));
            params.addBodyParameter("tel", phoneInput.getText().toString());
            List<String> listparam = new ArrayList<>();
            // The same phone number is also passed to sendRequest as a "key=value" string, next to
            // the body parameter.
            listparam.add("tel=" + phoneInput.getText().toString());
            sendRequest(params, listparam, new HttpCallback(context) {
                @Override
                public void success(String result) {
                    smsSent = true;
                    // A send that succeeds while a countdown is already running does not start a
                    // second thread.
                    if (!countingDown) {
                        countdown = 120;
                        countingDown = true;
                        startCountdown();
                    }
                }
            });
        } else {
            app.toast("短信已发送请耐心等待", false);
        }
    }

    private void startCountdown() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starting at 120, each pass decrements before sleeping. The handler therefore
                    // shows 119 down to 1, and on the pass that reaches 0 it resets the label and
                    // both flags.
                    while (countdown > 0) {
                        countdown--;
                        Thread.sleep(1000);
                        // The handler is created on the main thread, so handleMessage runs there.
                        // For that reason this thread never touches the views itself.
                        handler.sendEmptyMessage(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void bindPhone() {
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/resetTel"));
        params.addBodyParameter("newNumber", phoneInput.getText().toString());
        params.addBodyParameter("verifyCode", codeInput.getText().toString());
        sendRequest(params, new HttpCallback(context) {
            @Override
            public void success(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // Only a status of "1" counts as success. In that case the number and a bound
                    // flag are saved to settings and the caller gets RESULT_OK.
                    if (obj.getString("status").equals("1")) {
                        app.getSetting().edit().putString("bind_phone", phoneInput.getText().toString().trim()).putBoolean("is_bind_phone", true).commit();
                        app.toast("绑定成功");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // A failed bind clears smsSent so a new code can be requested right away.
                        // countingDown is not cleared, so a running countdown continues and its
                        // next tick overwrites this label.
                        smsSent = false;
                        sendCodeText.setText("再次发送");
                        app.toast(obj.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    if (countdown > 0) {
                        sendCodeText.setText(countdown + "秒重发");
                    } else {
                        countingDown = false;
                        smsSent = false;
                        sendCodeText.setText("再次发送");
                    }
                    break;

                default:
                    break;
            }
        }
    };
}

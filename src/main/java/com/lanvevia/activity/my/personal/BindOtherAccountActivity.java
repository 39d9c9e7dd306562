/*
 * Lets the user link QQ, WeChat and Weibo accounts to their app account and shows which ones are
 * already linked. A JSON object, bindStatus, holds a boolean under each of the keys qq, wx and wb.
 * refreshIcons loads it from the "third_party" setting, and the click handler checks it on each
 * icon tap. bindThirdParty sets a key to true after a successful server bind. The object is
 * written back to settings after every bind response and when the back icon is used. QQ and Weibo
 * run through the Umeng social service (authorize, fetch profile, bind). WeChat sends a SendAuth
 * request; on the next onResume it reads a code from the "weixin" preferences and, on a worker
 * thread, exchanges it for a token, fetches the profile and binds.
 */
package com.lanvevia.activity.my.personal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.MLog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class BindOtherAccountActivity extends BaseActivity {
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.iv_back)
    ImageView backIcon;
    @ViewInject(R.id.iv_qqcion)
    ImageView qqIcon;
    @ViewInject(R.id.iv_wxcion)
    ImageView wxIcon;
    @ViewInject(R.id.iv_wbcion)
    ImageView wbIcon;
    /**
     * Created and registered in initViews, so it must be set before any WeChat icon click reaches
     * checkWxInstalled or authWeixin.
     */
    public static IWXAPI wxApi;
    private static String wxAppId = "YOUR_WX_APP_ID";
    private static String wxAppSecret = "YOUR_WX_APP_SECRET";
    /**
     * Set to 1 just before the WeChat auth request is sent. onResume resets it to 0 before looking
     * for a code, so each request leads to at most one token exchange.
     */
    private int wxAuthPending = 0;
    private boolean wxInstalled = false;
    /**
     * These three static strings pass data across threads: onResume writes the token URL, and the
     * worker thread in fetchAccessToken reads it and writes the token and openid.
     */
    private static String accessTokenUrl = "";
    private static String accessToken = "";
    private static String openId ="";
    /**
     * Keys qq, wx and wb map to booleans. The object stays null until refreshIcons parses one.
     * getBoolean throws JSONException for a missing key, and the click handler catches and prints
     * it.
     */
    private JSONObject bindStatus;
    /**
     * Read once in initViews. refreshIcons only uses whether it is empty, and re-reads the setting
     * itself when it parses.
     */
    private String thirdPartyCache;
    /**
     * The placeholders APPID, SECRET and CODE are replaced literally by buildAccessTokenUrl, and
     * ACCESS_TOKEN and OPENID in the next template by buildUserInfoUrl.
     */
    public static String accessTokenUrlTemplate = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
    public static String userInfoUrlTemplate = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
    /**
     * Used only by authWeixin, to clear the "weixin" preferences before a new request.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.bindotheraccount);
    }

    @Override
    protected void initViews() {
        // This screen has no use for the header's register view, so it is hidden but still takes
        // up its space.
        registerView.setVisibility(View.INVISIBLE);
        titleView.setText("社交账号绑定");
        // The WeChat API object must exist and be registered with the app id before sendReq or the
        // install checks are used.
        wxApi = WXAPIFactory.createWXAPI(context, wxAppId, true);
        wxApi.registerApp(wxAppId);

        // The setting is read before refreshIcons because refreshIcons picks between the stored
        // value and the all-false default based on this string.
        thirdPartyCache = app.getSetting().getString("third_party", "");
        MLog.e("绑定前的状态" + thirdPartyCache);
        refreshIcons();

    }

    /**
     * fetchAccessToken does blocking HTTP calls, so onResume runs it through this Runnable on a
     * new thread rather than on the main thread.
     */
    public Runnable tokenTask = new Runnable() {
        public void run() {
            fetchAccessToken();
        }
    };


    @Event({R.id.iv_back, R.id.iv_wxcion, R.id.iv_wbcion, R.id.iv_qqcion})
    private void Onclick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // commit writes synchronously, so the current bindStatus is stored before finish
                // closes the screen.
                app.getSetting().edit().putString("third_party", bindStatus.toString()).commit();
                MLog.e("绑定后的状态" + bindStatus.toString());
                finish();
                break;
            case R.id.iv_wxcion:
                try {
                    if (bindStatus.getBoolean("wx")) {
                        app.toast("您已经绑定过了");
                    } else {
                        authWeixin();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case R.id.iv_wbcion:
                try {
                    if (bindStatus.getBoolean("wb")) {
                        app.toast("您已经绑定过了");
                    } else {
                        authWeibo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                break;
            case R.id.iv_qqcion:
                try {
                    if (bindStatus.getBoolean("qq")) {
                        app.toast("您已经绑定过了");
                    } else {
                        authQq();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Registers the QQ SSO handler with the social SDK before authorizing. On success it fetches
     * the QQ profile and binds, using the openid from the auth bundle and the name and avatar from
     * the profile.
     */
    private void authQq() {
        new UMQQSsoHandler(context, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY").addToSocialSDK();
        socialService.doOauthVerify(context, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA platform) {
                Toast.makeText(context, "授权开始", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(final Bundle value, SHARE_MEDIA platform) {
                socialService.getPlatformInfo(context, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        // Only status 200 with a non-null map leads to a bind; any other result is
                        // dropped without a message.
                        if (status == 200 && info != null) {
                            String name = info.get("screen_name").toString();
                            String headImg = info.get("profile_image_url").toString();
                            bindThirdParty("qq", value.get("openid").toString(), name, headImg, "");
                        }
                    }
                });

            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA share_media) {
                Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Proceeds only when checkWxInstalled passes. The stored preferences are cleared so that
     * onResume cannot pick up a code left by an earlier attempt. The pending flag is set before
     * sendReq so the onResume that follows the return from WeChat handles the result.
     */
    private void authWeixin() {

        if (checkWxInstalled(wxApi)) {
            prefs = getSharedPreferences("weixin",Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            prefsEditor.clear().commit();
            wxAuthPending = 1;
            UMWXHandler wxHandler = new UMWXHandler(context, wxAppId, wxAppSecret);
            wxHandler.addToSocialSDK();
            SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope is requested so that the token obtained later can be used
            // with the userinfo endpoint in fetchUserInfo.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
            //友盟微信登录
            socialService.doOauthVerify(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                    Toast.makeText(context, "授权开始", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    Toast.makeText(context, "授权取消", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Bundle value, SHARE_MEDIA platform) {
                    socialService.getPlatformInfo(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            if (status == 200 && info != null) {
                                StringBuilder sb = new StringBuilder();
                                Set<String> keys = info.keySet();
                                for (String key : keys) {
                                    // Each profile entry is logged as key=value followed by CRLF;
                                    // for example, {nickname: a} becomes "nickname=a\r\n".
                                    sb.append(key + "=" + info.get(key).toString() + "\r\n");
                                }
                                MLog.e(sb.toString());
                            } else {
                                MLog.e("发生错误：" + status);
                            }
                        }
                    });

                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA share_media) {
                    Toast.makeText(context, "授权错误", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Weibo flow through Umeng. The uid from the auth bundle becomes the openid sent to the
     * server, and the screen name and avatar come from the profile lookup.
     */
    private void authWeibo() {
        socialService.doOauthVerify(context, SHARE_MEDIA.SINA,
                new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA platform) {

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {

                    }

                    @Override
                    public void onComplete(final Bundle value, SHARE_MEDIA platform) {
                        // A missing bundle or an empty uid ends the flow with a failure toast,
                        // before any profile request is made.
                        if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
                            Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        socialService.getPlatformInfo(context,
                                SHARE_MEDIA.SINA,
                                new SocializeListeners.UMDataListener() {

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onComplete(int status,
                                                            Map<String, Object> info) {
                                        if (status == 200 && info != null) {
                                            String userName = info.get("screen_name").toString();
                                            String headImg = info.get("profile_image_url").toString();
                                            bindThirdParty("wb", value.get("uid").toString(), userName, headImg, "");
                                        } else {
                                            // A failed profile lookup shows its numeric status,
                                            // for example 40001, in the toast.
                                            app.toast("绑定错误: " + status);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA share_media) {

                    }
                });
    }

    /**
     * With no stored setting, bindStatus starts as all false and the icons keep their layout
     * images. Otherwise the stored JSON is parsed and each icon is set. For example,
     * {"qq":true,"wx":false,"wb":false} shows the qq drawable and the weixin_n and weibo_n
     * drawables. If parsing throws, bindStatus keeps its previous value; if a key is missing, the
     * remaining icons are left unchanged.
     */
    private void refreshIcons() {
        boolean isEmpty = TextUtils.isEmpty(thirdPartyCache);
        try {
            bindStatus = new JSONObject(isEmpty ? "{\"qq\":false,\"wx\":false,\"wb\":false}" : app.getSetting().getString("third_party", ""));
            if (!isEmpty) {
                if (bindStatus.getBoolean("qq")) {
                    qqIcon.setImageResource(R.drawable.qq);
                } else {
                    qqIcon.setImageResource(R.drawable.qq_n);
                }
                if (bindStatus.getBoolean("wx")) {
                    wxIcon.setImageResource(R.drawable.weixin);
                } else {
                    wxIcon.setImageResource(R.drawable.weixin_n);
                }
                if (bindStatus.getBoolean("wb")) {
                    wbIcon.setImageResource(R.drawable.weibo);
                } else {
                    wbIcon.setImageResource(R.drawable.weibo_n);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts five body fields to member/bind_third_party. It also passes the same fields as
     * "key=value" strings to sendRequest. The parameter from is final because the response
     * callback uses it to decide which key and icon to update.
     */
    private void bindThirdParty(final String from, String openid, String name, String headImg, String unionId) {
        RequestParams params = new RequestParams(ApiUrls.getUrl("member/bind_third_party"));
        params.addBodyParameter("from", from);
        params.addBodyParameter("openid", openid);
        params.addBodyParameter("unionid", unionId);
        params.addBodyParameter("name", name);
        params.addBodyParameter("head_img", headImg);
        List<String> list = new ArrayList<>();
        list.add("from=" + from);
        list.add("openid=" + openid);
        list.add("unionid=" + unionId);
        list.add("name=" + name);
        list.add("head_img=" + headImg);
        sendRequest(params, list, new HttpCallback(context, true) {
            @Override
            public void success(String t) {
                try {
                    JSONObject jo = new JSONObject(t);
                    // A status of "0" counts as failure and its message is shown; one particular
                    // server message is replaced by a different toast. Any other status marks the
                    // platform named by from as bound.
                    if (jo.getString("status").equals("0")) {
                        if (jo.getString("message").equals("用户标识已存在")) {
                            app.toast("该账号已被绑定");
                        } else {
                            app.toast(jo.getString("message"));
                        }
                    } else {
                        if (from.equals("wx")) {
                            try {
                                bindStatus.put("wx", true);
                                wxIcon.setImageResource(R.drawable.weixin);
                                app.toast("绑定成功");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (from.equals("qq")) {
                            try {
                                bindStatus.put("qq", true);
                                qqIcon.setImageResource(R.drawable.qq);
                                app.toast("绑定成功");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (from.equals("wb")) {
                            try {
                                bindStatus.put("wb", true);
                                wbIcon.setImageResource(R.drawable.weibo);
                                app.toast("绑定成功");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // bindStatus is saved after every parsed response, failures included, so the
                    // stored setting always matches the in-memory object.
                    app.getSetting().edit().putString("third_party", bindStatus.toString()).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requires both an installed WeChat client and one that supports the API; otherwise it shows a
     * toast. The result is also kept in wxInstalled.
     */
    private boolean checkWxInstalled(IWXAPI api) {
        wxInstalled = api.isWXAppInstalled() && api.isWXAppSupportAPI();
        if (!wxInstalled) {
            app.toast("微信客户端未安装，请确认");
        }
        return wxInstalled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO logins for QQ and Weibo come back through onActivityResult. Forwarding to the
        // handler registered for this requestCode is what lets the Umeng auth listener receive the
        // result.
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(
                requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only after authWeixin set the flag. Clearing it first means a later resume without
        // a new request does nothing.
        if (wxAuthPending == 1) {
            wxAuthPending = 0;

            SharedPreferences prefs = getSharedPreferences("weixin",
                    Context.MODE_PRIVATE);

            String code = prefs.getString("code", "");


            // An empty code (for example, the user backed out of WeChat) stops here, with no
            // network call made.
            if (!TextUtils.isEmpty(code)) {
                accessTokenUrl = buildAccessTokenUrl(code);
                Thread td = new Thread(tokenTask);
                td.start();
            }
        }
    }

    /**
     * Each value is URL-encoded before substitution so that characters such as & or = cannot break
     * the query. For example, a code "a b" becomes "a+b".
     */
    private static String buildAccessTokenUrl(String code) {
        String url = accessTokenUrlTemplate.replace("APPID", urlEncode(wxAppId));
        url = url.replace("SECRET", urlEncode(wxAppSecret));
        url = url.replace("CODE", urlEncode(code));
        return url;
    }

    public static String buildUserInfoUrl(String access_token, String openid) {
        String url = userInfoUrlTemplate.replace("ACCESS_TOKEN", urlEncode(access_token));
        url = url.replace("OPENID", urlEncode(openid));
        return url;
    }

    /**
     * If encoding throws, the exception is printed and the input is returned unchanged.
     */
    public static String urlEncode(String str) {
        String result = str;
        try {
            result = URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on the worker thread. It POSTs to the token URL built in onResume, joins the body lines
     * without their line breaks, and stores access_token and openid in the static fields.
     */
    private void fetchAccessToken() {

        InputStream is;
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(accessTokenUrl);
            HttpResponse response = client.execute(post);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                is.close();

                String ret = buffer.toString();
                JSONObject jsonObj = new JSONObject(ret);
                accessToken = jsonObj.getString("access_token");
                openId = (String) jsonObj.get("openid");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // This runs after the try block whatever happened inside it, so the user-info URL is built
        // from whatever accessToken and openId hold at that point.
        String userInfoUrl = buildUserInfoUrl(accessToken, openId);
        fetchUserInfo(userInfoUrl);
    }

    /**
     * GETs the WeChat profile and reads unionid, openid, nickname and headimgurl. A missing key
     * throws JSONException, which is caught and printed, and then no bind happens.
     */
    private void fetchUserInfo(String url) {
        HttpClient httpClient = new DefaultHttpClient();

        try {
            HttpResponse response;
            response = httpClient.execute(new HttpGet(url));

            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream input = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                StringBuffer buffer = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                input.close();

                String ret = buffer.toString();

                JSONObject jsonObj = new JSONObject(ret);
                String unionid = (String) jsonObj.get("unionid");
                String openid = (String) jsonObj.get("openid");
                String nickname = (String) jsonObj.get("nickname");
                String headImg = (String) jsonObj.get("headimgurl");

                MLog.e("绑定第三方微信数据为---" + openid + "--" + nickname + "---" + headImg + "---" + unionid);
                // Called on the worker thread. Unlike the QQ and Weibo paths, which pass an empty
                // unionid, the WeChat bind sends the profile's unionid.
                bindThirdParty("wx", openid, nickname, headImg, unionid);

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
    }

}

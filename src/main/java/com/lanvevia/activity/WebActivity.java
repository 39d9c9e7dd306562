/*
 * Hosts a WebView that shows the app's web pages and lets those pages drive native screens. Pages
 * reach native code in two ways: through the @JavascriptInterface methods exposed as gph_oppo_js,
 * and through custom-scheme URLs that shouldOverrideUrlLoading intercepts, parses and turns into
 * activity starts, shares, chats or order requests. initViews calls initWebView, which configures
 * the view, installs the clients and picks the start URL from the launching Intent, then hands it
 * to loadPageUrl for a GET or POST. Image picking is a round trip: selectPic opens the selector,
 * and onActivityResult sends each chosen image back to the page's selectPicResult as Base64 JPEG.
 * onPageFinished fills urlHistory, and the summonedShare branch reads it.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.consult.ConsultPayActivity;
import com.lanvevia.activity.consult.MyConsultDetailsActivity;
import com.lanvevia.activity.event.JoinExpertActivity;
import com.lanvevia.activity.find.IntellActivity;
import com.lanvevia.activity.find.IntellDetailsActivity;
import com.lanvevia.activity.find.SuperGirlActivity;
import com.lanvevia.activity.my.MyMoneyActivity;
import com.lanvevia.activity.publish.PublishConsult2Activity;
import com.lanvevia.activity.publish.PublishIntellActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.DarenApplyBean;
import com.lanvevia.bean.json.IntellBean;
import com.lanvevia.fargment.Two;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.ShareUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import io.rong.imkit.RongIM;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 网页活动类
 */
public class WebActivity extends BaseActivity {

    /**
     * Request code that lets onActivityResult tell the photo selector's result apart from the
     * social-login results it forwards to the SSO handler.
     */
    private static final int REQUEST_IMAGE_SELECT = 999;
    @ViewInject(R.id.wView)
    WebView webView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    /**
     * URLs of finished pages in load order, with no two equal entries in a row. The summonedShare
     * branch shares its last entry.
     */
    LinkedList<String> urlHistory = new LinkedList<>();

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.web);
    }

    /**
     * Page scripts call this as gph_oppo_js.publishConsult(server). It returns "1" after opening
     * the publisher with the raw server string as an extra, or "0" when isLogin() is false, so the
     * page can react.
     */
    @JavascriptInterface
    //发布专家咨询
    public String publishConsult(String server) {
        if (isLogin()) {
            MLog.e("数据:" + server);
            startActivity(new Intent(context, PublishConsult2Activity.class).putExtra("server", server));
            return "1";
        }
        return "0";
    }

    /**
     * Created on first use and emptied each time selectPic runs.
     */
    StringBuffer photoBuffer;

    /**
     * Script-callable. The argument arrives as a string and must parse as an int, which becomes
     * the selector's IMAGE_MAX. Returns "0" on both paths; the chosen images reach the page later,
     * through onActivityResult calling selectPicResult.
     */
    @JavascriptInterface
    /**选择图片*/
    public String selectPic(String integer) {
        try {
            int maxSelect = Integer.parseInt(integer);
            if (photoBuffer == null) {
                photoBuffer = new StringBuffer();
            } else {
                photoBuffer.delete(0, photoBuffer.length());
            }
            Intent intent = new Intent(context, PhotoSelectorActivity.class);
            intent.putExtra("IMAGE_MAX",maxSelect);
            startActivityForResult(intent, REQUEST_IMAGE_SELECT);
        } catch (NumberFormatException e) {
            app.toast("请传递整形");
            e.printStackTrace();
        }
        return "0";
    }

    @JavascriptInterface
    //图片浏览,position为第几张图片,urls为以,号隔开的地址,http://localhost开头的替换为本地文件地址
    public String imageBrower(int position, String urls) {
        String[] split = urls.split(",");
        ArrayList<String> list = new ArrayList<>();
        for (String s : split) {
            if (!TextUtils.isEmpty(s)) {
                String net = s.replace("http://localhost","file://");
                list.add(net);
            }
        }
        imageBrower(position, list, false);
        return "1";
    }

    /**
     * Lets the page close this screen; returns "1".
     */
    @JavascriptInterface
    public String close(){
        finish();
        return "1";
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The register button is hidden here. The title shows a loading text until onPageFinished
        // replaces it with the page's title.
        registerView.setVisibility(View.INVISIBLE);
        titleView.setText("正在加载中");
        initWebView();
        MLog.e("网页被外部吊起");

    }


    @Override
    protected void initData() {

    }


    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the gph_oppo_js bridge added below and for the javascript:
        // call that returns selected images.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBlockNetworkImage(false);
        // Exposes this activity's four @JavascriptInterface methods to page scripts under the name
        // gph_oppo_js: publishConsult, selectPic, imageBrower and close.
        webView.addJavascriptInterface(this, "gph_oppo_js");

        webView.setWebViewClient(new WebViewClient() {

            // Every navigation passes through here, and the method returns true on every path.
            // Custom-scheme URLs are tested in order with contains or equals and handled natively.
            // Any other URL is loaded into this same WebView at the end, so later links come back
            // through here too.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                /** 应用自定义协议*/
                MLog.e(url + "准备加载");
                // If a branch throws an exception it does not catch itself, it is logged here, and
                // control falls through to view.loadUrl(url) at the end.
                try {
                    //聊天建立
                    if (url.contains("myapp://message") && isLogin()) {
                        HashMap<String, String> params = new HashMap<>();
                        int i = url.indexOf("?");
                        String s = url.substring(i + 1);
                        String[] split = s.split("&");
                        for (String aSplit : split) {
                            String[] split1 = aSplit.split("=");
                            if (split1.length == 1) {
                                params.put(split1[0], "");
                            } else {
                                params.put(split1[0], split1[1]);
                            }
                        }
                        try {
                            // Values stay percent-encoded until decoded here. The decoded uid is
                            // the chat target and the decoded username its title.
                            RongIM.getInstance().startPrivateChat(context, URLDecoder.decode(params.get("uid"), "utf-8"),
                                    URLDecoder.decode(params.get("username"), "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }

                    //发布情报
                    else if (url.contains("myapp://intellUpdate")) {
                        if (isLogin()) {
                            HashMap<String, String> params = new HashMap<>();
                            int i = url.indexOf("?");
                            String s = url.substring(i + 1);
                            String[] split = s.split("&");
                            for (String aSplit : split) {
                                String[] split1 = aSplit.split("=");
                                if (split1.length == 1) {
                                    params.put(split1[0], "");
                                } else {
                                    params.put(split1[0], split1[1]);
                                }
                            }
                            try {

                                // Opens the intelligence publisher with the decoded id, then
                                // closes this page.
                                startActivity(new Intent(context, PublishIntellActivity.class)
                                        .putExtra("id", URLDecoder.decode(params.get("id"), "utf-8")));
                                finish();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;

                    } else if (url.contains("myapp://share")) {
                        if (isLogin()) {
                            HashMap<String, String> params = new HashMap<>();
                            int i = url.indexOf("?");
                            String s = url.substring(i + 1);
                            String[] split = s.split("&");
                            for (String aSplit : split) {
                                String[] split1 = aSplit.split("=");
                                if (split1.length == 1) {
                                    params.put(split1[0], "");
                                } else {
                                    params.put(split1[0], split1[1]);
                                }
                            }
                            MLog.e(params.toString());
                            try {
                                // Before the content is decoded, each "%" not followed by two hex
                                // digits is escaped to "%25". So "50%off" becomes "50%25off" and
                                // decodes back to "50%off" instead of failing as a malformed
                                // escape. The share link is the decoded tagurl plus "?share=true".
                                ShareUtils.share(context, URLDecoder.decode(params.get("title"), "utf-8"),
                                        URLDecoder.decode(params.get("content").replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8"), URLDecoder.decode(params.get("image"), "utf-8"),
                                        URLDecoder.decode(params.get("tagurl"), "utf-8") + "?share=true");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }

                    //用户主页
                    else if (url.contains("myapp://space")) {
                        if (isLogin()) {
                            String s = url.substring(url.indexOf("?") + 1);
                            String[] split = s.split("&")[0].split("=");
                            startActivity(new Intent(context, SpaceActivity.class).putExtra("uid", split[1]));
                        }
                        return true;
                    }

                    //达人认证申请
                    else if (url.equals("myapp://summoned")) {
                        if (isLogin()) {
                            if (isLogin()) {
                                startActivity(new Intent(context, JoinExpertActivity.class));
                                finish();
                            }
                        }
                        return true;
                    }

                    //美女计划申请
                    else if (url.equals("myapp://goddess")) {
                        if (isLogin()) {
                            if (isLogin()) {
                                startActivity(new Intent(context, PublishConsult2Activity.class).putExtra("event","event"));
                                finish();
                            }
                        }
                        return true;
                    } else if (url.contains("myapp://goddessList")) {
                        if (isLogin()) {
                            if (isLogin()) {
                                HashMap<String, String> params = new HashMap<>();
                                int i = url.indexOf("?");
                                String s = url.substring(i + 1);
                                String[] split = s.split("&");
                                for (String aSplit : split) {
                                    String[] split1 = aSplit.split("=");
                                    if (split1.length == 1) {
                                        params.put(split1[0], "");
                                    } else {
                                        params.put(split1[0], split1[1]);
                                    }
                                }
                                try {
                                    // title, sign and url are passed on as raw, still
                                    // percent-encoded query values. A failure to start shows the
                                    // toast below.
                                    startActivity(new Intent(context, SuperGirlActivity.class).putExtra("title", params.get("title")).
                                            putExtra("sign", params.get("sign")).putExtra("url", params.get("url")));
                                    finish();
                                } catch (Exception e) {
                                    app.toast("服务繁忙，请稍后重试");
                                }
                            }
                        }
                        return true;
                    }

                    //达人认证分享
                    else if (url.contains("myapp://summonedShare")) {
                        // The text uses the stored username, and the link is the last URL that
                        // onPageFinished recorded. This branch makes no login check.
                        String name = app.getSetting().getString("username", "");
                        ShareUtils.share(context, "来帮ta通过达人认证", name + "正在认证成为星友会达人,快来帮ta验明正身", null, urlHistory.getLast());
                        return true;
                    }

                    //红包分享
                    else if (url.equals("myapp://bonusShare")) {
                        // Despite its name, this variable holds the stored uid, which forms the
                        // invite link WEB_URL + "bonus/" + uid. Closing the share board finishes
                        // the activity.
                        String name = app.getSetting().getString("uid", "");
                        ShareUtils.share(context, "快来领取星友会现金红包，有好事第一时间想到你哦！", "邀请没用过星友会的朋友使用，你和 ta 都可以得到现金大礼！好东西要和朋友分享。", null,
                                ApiUrls.WEB_URL + "bonus/" + name, new SocializeListeners.UMShareBoardListener() {
                                    @Override
                                    public void onDismiss() {
                                        finish();
                                    }

                                    @Override
                                    public void onShow() {

                                    }
                                });
                        return true;
                    }

                    //跳转到我的钱包页面
                    else if (url.equals("myapp://enterMoney")) {
                        if (isLogin()) {
                            if (isLogin()) {
                                startActivity(new Intent(context, MyMoneyActivity.class));
                            }
                        }
                        return true;

                    }
                    //抢单
                    else if (url.contains("myapp://grab")) {
                        // id, type, money and status go to createOrder unchanged. A missing status
                        // throws inside createOrder and ends in the toast below.
                        if (isLogin() && isLogin()) {

                            HashMap<String, String> params = new HashMap<>();
                            int i = url.indexOf("?");
                            String s = url.substring(i + 1);
                            String[] split = s.split("&");
                            for (String aSplit : split) {
                                String[] split1 = aSplit.split("=");
                                if (split1.length == 1) {
                                    params.put(split1[0], "");
                                } else {
                                    params.put(split1[0], split1[1]);
                                }
                            }

                            try {
                                createOrder(params.get("id"), params.get("type"), params.get("money"), params.get("status"));
                            } catch (Exception e) {
                                app.toast("服务繁忙，请稍后重试");
                            }
                        }
                        return true;
                    }

                    //根据event切换Two页面
                    else if (url.contains("startmyapp://myapp.example")) {
                        HashMap<String, String> params = new HashMap<>();
                        int i = url.indexOf("?");
                        String s = url.substring(i + 1);
                        String[] split = s.split("&");
                        for (String aSplit : split) {
                            String[] split1 = aSplit.split("=");
                            if (split1.length == 1) {
                                params.put(split1[0], "");
                            } else {
                                params.put(split1[0], split1[1]);
                            }
                        }
                        try {
                            if (params.get("event").equals("one")) {
                                Two.instance.showOne();
                            } else if (params.get("event").equals("two")) {
                                Two.instance.showTwo();
                            } else if (params.get("event").equals("three")) {
                                Two.instance.showThree();
                            }

                        } catch (Exception e) {
                            app.toast("未知错误,请稍后重试");
                            e.printStackTrace();
                        }
                        finish();
                        return true;
                    }

                    //跳转到主页
                    else if (url.equals("rong://myapp.example")) {
                        startActivity(new Intent(context, HomeActivity.class));
                        finish();
                        return true;
                    }

                    //进入情报界面
                    else if (url.equals("intelllist://myapp.example")) {
                        startActivity(new Intent(context, IntellActivity.class));
                        finish();
                        return true;
                    }

                    //进入专家咨询详情
                    else if (url.contains("consult://myapp.example")) {
                        HashMap<String, String> params = new HashMap<>();
                        int i = url.indexOf("?");
                        String s = url.substring(i + 1);
                        String[] split = s.split("&");
                        for (String aSplit : split) {
                            String[] split1 = aSplit.split("=");
                            if (split1.length == 1) {
                                params.put(split1[0], "");
                            } else {
                                params.put(split1[0], split1[1]);
                            }
                        }

                        // With a non-empty cid, isMe "0" opens the public consult details and any
                        // other value opens the user's own. If isMe is missing, equals throws, and
                        // the catch still opens the public details before its toast. An empty cid
                        // opens nothing.
                        try {
                            if (!TextUtils.isEmpty(params.get("cid"))) {
                                if (params.get("isMe").equals("0")) {
                                    startActivity(new Intent(context, ConsultDetailsActivity.class).putExtra("cid", params.get("cid")));
                                } else {
                                    startActivity(new Intent(context, MyConsultDetailsActivity.class).putExtra("cid", params.get("cid")));

                                }
                            }
                        } catch (Exception e) {
                            startActivity(new Intent(context, ConsultDetailsActivity.class).putExtra("cid", params.get("cid")));
                            app.toast("未知错误,请稍后重试");
                            e.printStackTrace();
                        }
                        return true;
                    }

                    //情报详情
                    else if (url.contains("intelldetails://myapp.example")) {
                        // Declared final because the success callback below reads the id.
                        final HashMap<String, String> params = new HashMap<>();
                        int i = url.indexOf("?");
                        String s = url.substring(i + 1);
                        String[] split = s.split("&");
                        for (String aSplit : split) {
                            String[] split1 = aSplit.split("=");
                            if (split1.length == 1) {
                                params.put(split1[0], "");
                            } else {
                                params.put(split1[0], split1[1]);
                            }
                        }

                        // Fetches the item, sending type=json and id as body fields and listing
                        // the same pairs for sendRequest. Only on success does it open the details
                        // screen, with the parsed bean and a view URL carrying the stored token
                        // and the id.
                        try {
                            if (!TextUtils.isEmpty(params.get("id"))) {
                                RequestParams requestParams = new RequestParams(ApiUrls.getUrl("/boutique/view"));
                                List<String> signParams = new ArrayList<>();
                                requestParams.addBodyParameter("type", "json");
                                requestParams.addBodyParameter("id", params.get("id"));
                                signParams.add("type=json");
                                signParams.add("id=" + params.get("id"));
                                sendRequest(requestParams, signParams, new HttpCallback(context) {
                                    @Override
                                    public void success(String content) {
                                        Intent intent = new Intent(context, IntellDetailsActivity.class);
                                        intent.putExtra("webUrl", ApiUrls.BASE_URL + "/boutique/view?token=" + app.getSetting().getString("token", "") + "&id=" + params.get("id"));
                                        intent.putExtra("intellBean", (Serializable) JsonUtils.fromJson(content, IntellBean.class));
                                        startActivity(intent);
                                    }
                                });

                            }
                        } catch (Exception e) {
                            app.toast("未知错误,请稍后重试");
                            e.printStackTrace();

                        }
                        return true;

                    }
                } catch (Exception e) {
                    MLog.e("协议失败" + e.getMessage());
                }

                // Loads any URL that no branch consumed, including one whose branch threw, here in
                // the same view.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                titleView.setText(view.getTitle());
                try {
                    // getLast throws on an empty list, so the catch records the first page. After
                    // that a URL is added only when it differs from the previous entry, so
                    // reloading the same page adds nothing.
                    if (!url.equals(urlHistory.getLast()))
                        urlHistory.add(url);
                } catch (Exception e) {
                    urlHistory.add(url);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {//证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // Choosing the start URL: a launch with a data Uri loads something only when isLogin() is
        // true. It takes loadUrl from the query, appends "/token/<stored token>" if its host
        // belongs to the app, and otherwise loads WEB_URL instead. A launch without data uses the
        // webUrl extra, falling back to WEB_URL when that is empty.
        Uri data = getIntent().getData();
        if (data != null) {
            if (isLogin()) {
                String loadUrl = data.getQueryParameter("loadUrl");
                if (isAppHost(loadUrl)) {
                    loadPageUrl(webView, loadUrl + "/token/" + app.getSetting().getString("token", ""));
                } else {
                    loadPageUrl(webView, ApiUrls.WEB_URL);
                }
            }
        } else if (!TextUtils.isEmpty(getIntent().getDataString())) {
            loadPageUrl(webView, getIntent().getDataString());
        } else {
            if (TextUtils.isEmpty(getIntent().getStringExtra("webUrl"))) {
                loadPageUrl(webView, ApiUrls.WEB_URL);
            } else {
                loadPageUrl(webView, getIntent().getStringExtra("webUrl"));
            }
        }
    }

    /**
     * Returns true only when url parses to a host that equals, ignoring case, the host of WEB_URL
     * or BASE_URL. Empty input, or text with no host such as "abc", gives false.
     */
    private boolean isAppHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(ApiUrls.WEB_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(ApiUrls.BASE_URL).getHost());
    }

    /**
     * Does nothing for a null view or an empty url. The load runs on the UI thread. With no "post"
     * extra it GETs url + "/is_view/true", so ".../token/abc" becomes
     * ".../token/abc/is_view/true". With one, it sets the stored uid on the bean and POSTs the
     * body "value=<bean JSON>" to the unchanged url.
     */
    public void loadPageUrl(final WebView view, final String url) {
        MLog.e("准备加载的地址" + url);
        if (view != null && !TextUtils.isEmpty(url)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DarenApplyBean.SInfoBean post = (DarenApplyBean.SInfoBean) getIntent().getSerializableExtra("post");
                    if (post == null) {
                        view.loadUrl(url + "/is_view/true");
                    } else {
                        post.setUid(app.getSetting().getString("uid", ""));
                        view.postUrl(url, ("value=" + JsonUtils.toJson(post)).getBytes());
                    }
                }
            });
        }
    }

    /**
     * The back icon steps back through WebView history and finishes only when there is none.
     * tv_register is bound as well but has no case, so taps on it do nothing.
     */
    @Event({R.id.iv_back, R.id.tv_register})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    MLog.e("" + webView.canGoBack());
                    finish();
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Matches the back icon, so system back walks the page history before leaving.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            MLog.e("" + webView.canGoBack());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE_SELECT && resultCode == RESULT_OK) {
            if (data == null || data.getExtras() == null) {
                return;
            }
            // The selector's list is read from the "photos" extra. Missing extras or an empty list
            // return without calling the page.
            List<PhotoModel> result = (List<PhotoModel>) data.getExtras().getSerializable("photos");
            if (result == null || result.isEmpty()) {
                return;
            }

            final int size = result.size();
            int i = result.size() - 1;
            // Each photo loads asynchronously and is delivered on its own. The page gets one
            // selectPicResult call for each image that loads, in completion order, and a failed
            // load produces no call.
            for (int j = 0; j < size; j++) {
                String uri = "file://" + result.get(j).getOriginalPath();
                app.getImageLoader().loadImage(uri, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // JPEG quality 80, then Base64 with NO_WRAP, so the string has no line
                        // breaks and fits inside the single-quoted JavaScript literal.
                        loadedImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                        String s = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                        webView.loadUrl("javascript:selectPicResult('" + s + "')");
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            }

        } else {
            // Every other result, including a selection that ended without RESULT_OK, goes to the
            // social SSO handler registered for that request code, if there is one.
            UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 抢单:status为"1"时创建订单并进入支付页面,否则提示已经没有机会
     */
    private void createOrder(String cid, String orderType, String price, String status) {
        // A null status throws here, and the grab branch catches it and shows its toast. Any value
        // other than "1", such as "0" or "", takes the dialog path.
        if (status.equals("1")) {
            RequestParams requestParams = new RequestParams(ApiUrls.getUrl("order/createorder"));
            requestParams.addBodyParameter("cid", cid);
            requestParams.addBodyParameter("ordertype", orderType);
            requestParams.addBodyParameter("price", price);
            // The same three fields, as "key=value" strings in body order, are handed to
            // sendRequest alongside the request.
            List<String> signList = new ArrayList<>();
            signList.add("cid=" + cid);
            signList.add("ordertype=" + orderType);
            signList.add("price=" + price);
            sendRequest(requestParams, signList, new HttpCallback(context) {
                @Override
                public void success(String content) {
                    ConsultBean consultBean = JsonUtils.fromJson(content, ConsultBean.class);
                    // The returned order's price is copied into advisory_fee before the bean goes
                    // to the pay screen.
                    consultBean.advisory_fee = consultBean.price;
                    startActivity(new Intent(context, ConsultPayActivity.class).putExtra("consultBean", consultBean));
                }
            });
        } else {
            // All of the dialog's callbacks are empty, so it only informs the user and changes no
            // state.
            DialogUtils.showDialog(context, "抱歉", "已经没有更多的机会啦！可以看看其他的活动", "确定", new DialogUtils.DialogListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }
}

package com.lanvevia.activity.find;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultPayActivity;
import com.lanvevia.activity.publish.PublishIntellActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.IntellBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.ShareUtils;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class IntellDetailsActivity extends BaseActivity {
    @ViewInject(R.id.wView)
    WebView webView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    private IntellBean intellBean;

    String intellId;
    /**
     * Each finished page URL is appended here unless it equals the last entry, so a reload of the
     * same page is not recorded twice.
     */
    LinkedList<String> urlHistory = new LinkedList<>();
    private ImageView castButton;
    /**
     * Set when the dice is tapped and stopped by handler message 1000; it is null until the first
     * tap, hence the null check there.
     */
    private AnimationDrawable castAnimation;
    private EditText priceInput;
    /**
     * consultId and orderType keep the donation link's id and type from showDonationDialog until
     * handler message 2000 sends them with the order.
     */
    private String consultId;
    private String orderType;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.web);
    }

    @Override
    protected void initData() {
        super.initData();

        // initWebView clears the title and, in the intellBean-extra case, already starts loading,
        // so the loading text is set after it.
        initWebView();
        registerView.setText("分享");
        titleView.setText("正在加载中");
        Intent intent = getIntent();
        Uri uri = intent.getData();

        //data部分
        if (uri != null) {
            // Deep-link path: the page URL is built only after the request succeeds, because it
            // uses the id from the parsed bean rather than the raw query value.
            intellId = uri.getQueryParameter("id");
            RequestParams params = new RequestParams(ApiUrls.getUrl("boutique/view"));
            List<String> requests = new ArrayList<>();
            params.addBodyParameter("type", "json");
            params.addBodyParameter("id", intellId);
            // requests repeats each body parameter as a key=value string for sendRequest.
            requests.add("type=json");
            requests.add("id=" + intellId);
            sendRequest(params, requests, new HttpCallback(context) {
                @Override
                public void success(String result) {
                    intellBean = JsonUtils.fromJson(result, IntellBean.class);
                    // The saved token, or an empty string if none is saved, goes into the query;
                    // e.g. token abc and id 7 give BASE_URL + /boutique/view?token=abc&id=7.
                    loadUrlAsync(webView,ApiUrls.BASE_URL + "/boutique/view?token=" + app.getSetting()
                            .getString("token", "") + "&id=" + intellBean.id);
                }
            });

        } else {
            // Extras path: when the id extra is empty, an IntellBean extra is required, and
            // without either the screen shows an error toast and closes. A non-empty id extra
            // leaves intellBean null, so the share button then shows the data-error toast.
            intellId = getIntent().getStringExtra("id");
            if (TextUtils.isEmpty(intellId)) {
                intellBean = (IntellBean) getIntent().getSerializableExtra("intellBean");
                if (intellBean == null) {
                    app.toast("咨询参数异常");
                    finish();
                }
            }

        }
    }




    private void initWebView() {

        titleView.setText("");
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the page's scripts; file access is allowed as
        // well.
        settings.setJavaScriptEnabled(true);


        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                MLog.e("请求地址" + url);

                // Each scheme branch acts only when isLogin() is true; otherwise the link is
                // dropped, because true is still returned.
                if (url.contains("lanvevia://donation")) {
                    if (isLogin()) {
                        HashMap<String, String> map = new HashMap<>();
                        String substringUrl = url.substring(url.indexOf("?") + 1);
                        String[] split = substringUrl.split("&");
                        for (String s : split) {
                            String[] split1 = s.split("=");
                            if (split1.length == 1) {
                                map.put(split1[0], "");
                            } else {
                                map.put(split1[0], split1[1]);
                            }
                        }
                        IntellDetailsActivity.this.showDonationDialog(map.get("id"), map.get("type"));
                    }
                }else if (url.contains("lanvevia://space")) {
                    if (isLogin()) {
                        String substringUrl = url.substring(url.indexOf("?") + 1);
                        String[] split = substringUrl.split("&");
                        // Only the first query pair is read, and its value is taken as the user
                        // id; this screen closes after opening the space page.
                        String id = split[0].split("=")[1];
                        IntellDetailsActivity.this.startActivity(new Intent(context, SpaceActivity.class).putExtra("uid",id));
                        IntellDetailsActivity.this.finish();
                    }
                }else if (url.contains("lanvevia://intellUpdate")) {
                    if (isLogin()) {
                        HashMap<String, String> map = new HashMap<>();
                        String substringUrl = url.substring(url.indexOf("?") + 1);
                        String[] split = substringUrl.split("&");
                        for (String s : split) {
                            String[] split1 = s.split("=");
                            if (split1.length == 1) {
                                map.put(split1[0], "");
                            } else {
                                map.put(split1[0], split1[1]);
                            }
                        }
                        MLog.e(url);
                        try {
                            // The id is URL-decoded as UTF-8 before it goes to the publish screen;
                            // this screen closes only if decoding succeeds.
                            IntellDetailsActivity.this.startActivity(new Intent(context, PublishIntellActivity.class).putExtra("id", URLDecoder.decode(map.get("id"), "utf-8")));
                            IntellDetailsActivity.this.finish();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }else if (url.contains("lanvevia://share")) {
                    if (isLogin()) {
                        HashMap<String, String> map = new HashMap<>();
                        String substringUrl = url.substring(url.indexOf("?") + 1);
                        String[] split = substringUrl.split("&");
                        for (String s : split) {
                            String[] split1 = s.split("=");
                            if (split1.length == 1) {
                                map.put(split1[0], "");
                            } else {
                                map.put(split1[0], split1[1]);
                            }
                        }
                        try {
                            // title, content, image and tagurl are each URL-decoded, and
                            // ?share=true is appended to the decoded tagurl; e.g. a decoded tagurl
                            // of /p becomes /p?share=true.
                            ShareUtils.share(context,URLDecoder.decode(map.get("title"), "utf-8"),URLDecoder.decode(map.get("content"), "utf-8"),URLDecoder.decode(map.get("image"), "utf-8"),URLDecoder.decode(map.get("tagurl"), "utf-8")+"?share=true");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    view.loadUrl(url);
                }


                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The header shows the loaded page's own title, replacing the loading text.
                titleView.setText(view.getTitle());
                try {
                    // getLast throws on an empty list, so the catch records the first URL; later
                    // URLs are added only when they differ from the previous one.
                    if (!url.equals(urlHistory.getLast())) {
                        urlHistory.add(url);
                    }
                } catch (Exception e) {
                    urlHistory.add(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }
        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // Only the intellBean-extra case loads here. It prefers the intent's data string, then the
        // webUrl extra, then WEB_URL. The deep-link case loads later, from the request callback in
        // initData.
        if (getIntent().getSerializableExtra("intellBean") != null) {
            if (TextUtils.isEmpty(getIntent().getDataString())) {
                if (TextUtils.isEmpty(getIntent().getStringExtra("webUrl"))) {
                    loadUrlAsync(webView,ApiUrls.WEB_URL);
                } else {
                    loadUrlAsync(webView,getIntent().getStringExtra("webUrl"));
                }
            } else {
                loadUrlAsync(webView,getIntent().getDataString());
            }
        }


    }

    /**
     * 在子线程中检查参数,再回到主线程加载网页
     */
    public void loadUrlAsync(final WebView webView, final String url) {
        // The null and empty checks run on a new thread, and the load is posted back with
        // runOnUiThread because WebView methods must be called on the UI thread. A null view or an
        // empty URL loads nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (webView == null || TextUtils.isEmpty(url)) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }
        }).start();
    }

    @Event({R.id.iv_back,R.id.tv_register})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_register:
                try {
                    if (intellBean==null){
                        app.toast("数据异常不可分享");
                    }else {
                        // The share target is the item's page with share=true and no token; the
                        // share title puts a fixed caption before the item's subject.
                        ShareUtils.share(context, "乐知堂涨知识 —" + intellBean.subject, intellBean.summary, intellBean.cover, ApiUrls.BASE_URL + "/boutique/view?id=" + intellBean.id + "&share=true");
                    }
                } catch (Exception e) {
                    // Any exception thrown while sharing is reported as still loading rather than
                    // propagated.
                    app.toast("正在加载中。请稍等");
                }
                break;
        }
    }

    /**
     * Holds the donation dialog so the cancel button and the order callback can dismiss it; it is
     * replaced each time showDonationDialog runs.
     */
    AlertDialog dialog;

    /**
     * 打赏
     * @param consultId
     * @param orderType
     */
    private void showDonationDialog(String consultId,String orderType) {
        // Stored in fields because handler message 2000, not this method, builds the order
        // request.
        this.consultId = consultId;
        this.orderType = orderType;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.ppp_consult_join, null);
        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        TextView tv_msg = (TextView) dialogView.findViewById(R.id.tv_msg);
        tv_title.setText("打赏");
        tv_msg.setText("打赏无悔,概不退款");
        priceInput = (EditText) dialogView.findViewById(R.id.et_consult_join_mobile);
        TextView tv_ok = (TextView) dialogView.findViewById(R.id.tv_consult_join_ok);
        TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_consult_join_cancle);
        tv_ok.setText("确认支付");
        tv_cancle.setText("取消");
        priceInput.setHint("请输入打赏金额");
        // The cast in the click listener below requires the dice's background to be an
        // AnimationDrawable.
        castButton = (ImageView) dialogView.findViewById(R.id.iv_cast);
        castButton.setVisibility(View.VISIBLE);
        castButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                castAnimation = (AnimationDrawable) castButton.getBackground();
                castAnimation.start();
                // After 1.5 s the handler picks a random amount and stops the animation.
                handler.sendEmptyMessageDelayed(1000,1500);

            }
        });

        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(2000);
            }
        });
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntellDetailsActivity.this.dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        // The view is set after create with zero spacing, so the custom layout fills the dialog.
        this.dialog = dialog.create();
        this.dialog.setView(dialogView, 0, 0, 0, 0);
        this.dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the social SDK's single-sign-on handler for this request code;
        // request codes with no handler are ignored.
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Created on the main thread with the activity, so messages are handled there. Message 1000
     * comes from the dice and 2000 from the confirm button.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                        // nextInt(999) yields 0 to 998, and values under 100 get 100 added, so the
                        // amount runs from 1.0 to 9.98. E.g. i=57 gives 1.57 and i=432 gives 4.32.
                        int i = new Random().nextInt(999);
                        priceInput.setText((i < 100 ? (i+100) / 100d : i / 100d) + "");
                        if (castAnimation != null) {
                            castAnimation.stop();
                        }
                    break;
                case 2000:
                    // An empty amount stops here with a prompt; the return has the same effect as
                    // the break.
                    if (TextUtils.isEmpty(priceInput.getText().toString().trim())) {
                        app.toast("请输入打赏金额或者点击右边骰子");
                        return;
                    }
                    try {
                        // The parse only checks that the text is a number; non-numeric text throws
                        // into the catch and its toast. The trimmed text itself is sent as price.
                        double aDouble = Double.parseDouble(priceInput.getText().toString().trim());
                        RequestParams params = new RequestParams(ApiUrls.getUrl("order/createorder"));
                        List<String> requests = new ArrayList<>();
                        // cid and ordertype are sent only when the donation link supplied
                        // non-empty values.
                        if (!TextUtils.isEmpty(consultId)) {
                            params.addBodyParameter("cid", consultId);
                            requests.add("cid=" + consultId);
                        }
                        if (!TextUtils.isEmpty(orderType)) {
                            params.addBodyParameter("ordertype", orderType);
                            requests.add("ordertype=" + orderType);
                        }
                        if (!TextUtils.isEmpty(priceInput.getText().toString().trim())) {
                            params.addBodyParameter("price", priceInput.getText().toString().trim());
                            requests.add("price=" + priceInput.getText().toString().trim());
                        }
                        IntellDetailsActivity.this.sendRequest(params, requests, new HttpCallback(context) {
                            @Override
                            public void success(String result) {
                                ConsultBean consultBean = JsonUtils.fromJson(result, ConsultBean.class);
                                // price is copied into advisory_fee before the bean is passed to
                                // ConsultPayActivity as the consultBean extra.
                                consultBean.advisory_fee = consultBean.price;
                                startActivity(new Intent(context, ConsultPayActivity.class).putExtra("consultBean", consultBean));
                                dialog.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        app.toast("请不要输入中文");
                    }


                    break;
            }
        }
    };

}

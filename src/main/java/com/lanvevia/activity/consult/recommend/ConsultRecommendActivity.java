/*
 * Lets the user recommend a consultation article, received as the "consultBean" intent extra,
 * through social share targets or their address book. initViews reads the bean, builds the share
 * text, image and content from it, and calls d(), which fetches counts from "consult/pub_step1" to
 * fill two status lines. Each share button calls ShareUtils.share with the article's psu as the
 * link and then posts "consult/recommend" for the article's cid. The address-book entry opens
 * ConsultRecommendListActivity instead and sends no such post. onActivityResult passes results to
 * the social service's SSO handler so share logins can finish.
 */
package com.lanvevia.activity.consult.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.ShareUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ConsultRecommendActivity extends BaseActivity {
    private ConsultBean consultBean;

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.tv_numoftxl)
    TextView numOfTxlView;

    @ViewInject(R.id.tv_number)
    TextView numberView;

    private String cid;//咨询文章id

    /**
     * Filled from consultBean in initViews; they keep these empty defaults when the bean is null.
     */
    private String shareText="";
    private String shareImage="";
    private String shareContent="";

    private List<AddressBook> addressBooks=new ArrayList<>();
    private List<AddressBook> selectedBooks=new ArrayList<>();


    @Override
    protected void initLayout(Bundle bundle) {
        setContentView(R.layout.consult_recommend);
    }

    @Override
    protected void initViews() {
        super.initViews();

        consultBean= (ConsultBean) getIntent().getSerializableExtra("consultBean");
        cid=consultBean.cid;

        d();

        if(consultBean!=null){
            // Example: an advisory_fee of 100 puts 100 into the first line, and the platform line
            // follows after the newline.
            shareText="酬金"+consultBean.advisory_fee+"元,请高手帮忙\n——新中产付费办事互助平台";
            shareImage=consultBean.avatar_img;
            shareContent=consultBean.content;
        }
        titleView.setText("引荐好友");
        registerView.setText("确定");
        // INVISIBLE rather than GONE, so the confirm action still takes its space in the title bar
        // but cannot be tapped.
        registerView.setVisibility(View.INVISIBLE);
    }

    private void d(){
        selectedBooks.clear();

        sendRequest(new RequestParams(ApiUrls.getUrl("consult/pub_step1")),new HttpCallback(context,false,true){
            @Override
            public void success(String result) {
                try {
                    JSONObject object=new JSONObject(result);

                    // optString gives an empty string when adressbook_count is missing, but
                    // getString throws for a missing bouns_num, and the catch then leaves
                    // numberView unchanged.
                    numOfTxlView.setText(object.optString("adressbook_count")+"人已加入星友社");
                    numberView.setText("每天可以通过邀请好友获得5次红包,今天已获得"+object.getString("bouns_num")+"次");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Event(value = {R.id.tv_weixin,R.id.tv_qq,R.id.tv_xinlang,R.id.iv_back,R.id.tv_register,R.id.rl_recom_txl,R.id.tv_pengyou,R.id.tv_luck})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.tv_weixin://微信
                WeiXinShareContent weiXinContent=new WeiXinShareContent();
                // The recommend post is sent right after the share starts, not when the share
                // completes.
                ShareUtils.share(context,weiXinContent,SHARE_MEDIA.WEIXIN,shareText,shareContent,shareImage,consultBean.psu);
                postRecommend();
                break;
            case R.id.tv_pengyou:
                CircleShareContent circleMedia=new CircleShareContent();
                ShareUtils.share(context,circleMedia,SHARE_MEDIA.WEIXIN_CIRCLE,shareText,shareContent,shareImage,consultBean.psu);
                postRecommend();
                break;
            case R.id.rl_recom_txl://推荐给通讯录好友
                startActivity(new Intent(context,ConsultRecommendListActivity.class)
                    .putExtra("recomtype","2")
                    .putExtra("cid",cid)
                    .putExtra("uid",consultBean.uid)
                    .putExtra("tagurl",consultBean.psu));
                break;
            case R.id.tv_qq:
                QQShareContent qqMedia=new QQShareContent();
                ShareUtils.share(context,qqMedia,SHARE_MEDIA.QQ,shareText,shareContent,shareImage,consultBean.psu);
                postRecommend();
                break;
            case R.id.tv_xinlang:
                SinaShareContent sinaContent=new SinaShareContent();
                ShareUtils.share(context,sinaContent,SHARE_MEDIA.SINA,shareText,shareContent,shareImage,consultBean.psu);
                postRecommend();
                break;
            case R.id.tv_luck://红包页面
                startActivity(new Intent(context,WebActivity.class)
                        .putExtra("webUrl",ApiUrls.WEB_URL+"action/bonus/"+app.getSetting().getString("uid","")+"/all/1"));
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    //引荐后发起POST请求
    private void postRecommend(){
        // The response is ignored; cid is sent as a body parameter and also as a "cid=..." entry
        // in the list passed to sendRequest.
        RequestParams params=new RequestParams(ApiUrls.getUrl("consult/recommend"));
        params.addBodyParameter("cid",cid);
        List<String> list=new ArrayList<>();
        list.add("cid="+cid);
        sendRequest(params,list,new HttpCallback(context,false,true){
            @Override
            public void success(String result) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The handler is looked up by request code, and results that no SSO handler matches are
        // not forwarded.
        super.onActivityResult(requestCode, resultCode, data);
        //友盟SSO授权回调
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}

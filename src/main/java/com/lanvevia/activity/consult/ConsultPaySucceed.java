/*
 * Shows the order details of a paid consultation, using a ConsultBean passed in the intent, and
 * lets the user share it to WeChat chat or Moments. initData must find the bean or the activity
 * closes at once. Leaving by the back icon or the system back key opens MyConsultDetailsActivity
 * for the same cid, so the user lands on that consultation's detail page.
 */
package com.lanvevia.activity.consult;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.utils.ShareUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 描述: 支付成功页面
 */

public class ConsultPaySucceed extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.tv_oid)
    TextView oidView;
    @ViewInject(R.id.tv_type)
    TextView typeView;
    @ViewInject(R.id.tv_money)
    TextView moneyView;
    @ViewInject(R.id.tv_time)
    TextView timeView;
    @ViewInject(R.id.tv_end_time)
    TextView endTimeView;
    /**
     * Read from the "consultBean" extra in initData; the click and back handlers later read its
     * cid, subject, content and psu.
     */
    private ConsultBean consultBean;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_consult_pay_succeed);
    }

    @Override
    protected void initData() {
        consultBean = (ConsultBean)getIntent().getSerializableExtra("consultBean");
        // Without the bean there is nothing to show, so the activity toasts and finishes before
        // any view is filled.
        if(consultBean == null){
            app.toast("未知错误");
            finish();
            return;
        }

        titleView.setText("支付成功");
        // INVISIBLE rather than GONE keeps the title bar's right slot taking space, so the title
        // stays where the layout puts it.
        registerView.setVisibility(View.INVISIBLE);

        oidView.setText("订单编号："+consultBean.oid);
        typeView.setText("类　　别："+consultBean.type_name);
        moneyView.setText("悬赏金额："+consultBean.price+" 元");
        timeView.setText("发布日期："+consultBean.submitdate);
        endTimeView.setText("有限期限："+consultBean.days+" 天");
    }

    @Override
    protected void initEvent() {

    }

    @Event({R.id.iv_back, R.id.tv_weixin, R.id.tv_pengyou})
    public void onClick(View view) {
        WeiXinShareContent weiXinShareContent;
        switch (view.getId()){
            case R.id.iv_back:
                // Finishing after the start keeps this result page off the back stack once the
                // detail page is open.
                this.startActivity(new Intent(context,MyConsultDetailsActivity.class).putExtra("cid",consultBean.cid));
                finish();
                break;
            case R.id.tv_weixin:
                weiXinShareContent = new WeiXinShareContent();
                // WeChat chat gets the subject as title and the content as text; the fixed third
                // argument fills ShareUtils.share's image slot and psu is the last argument.
                ShareUtils.share(context, weiXinShareContent, SHARE_MEDIA.WEIXIN, consultBean.subject, consultBean.content, "备注,这是图片的地址，里面处理为都是 指定icon", consultBean.psu);
                break;
            case R.id.tv_pengyou:
                CircleShareContent weXinCircleShareContent = new CircleShareContent();
                // Moments passes content in both the title and text slots.
                ShareUtils.share(context, weXinCircleShareContent, SHARE_MEDIA.WEIXIN_CIRCLE, consultBean.content, consultBean.content, "备注,这是图片的地址，里面处理为都是 指定icon", consultBean.psu);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same destination as the back icon; super.onBackPressed then finishes this activity.
        this.startActivity(new Intent(context,MyConsultDetailsActivity.class).putExtra("cid",consultBean.cid));
        super.onBackPressed();
    }
}

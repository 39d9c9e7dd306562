/*
 * Shows a read-only preview of the finished profile built from the bean ApplyTwo passes under
 * "daren". The background and profession come from the bean, while the avatar and name come from
 * the app's stored settings. Only the first service in the bean's list is shown. Leaving by the
 * back key or the back icon returns RESULT_OK, which makes ApplyTwo and then ApplyOne finish in
 * turn.
 */
package com.lanvevia.activity.my.server.apply;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.DarenApplyBean;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.MyScrollView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ApplyThree extends BaseActivity {

    @ViewInject(R.id.tv_username)
    TextView usernameView;
    @ViewInject(R.id.iv_gender)
    ImageView genderIcon;
    @ViewInject(R.id.iv_daren)
    ImageView darenIcon;
    @ViewInject(R.id.ll_info)
    LinearLayout infoLayout;
    @ViewInject(R.id.tv_profession)
    TextView professionView;
    @ViewInject(R.id.iv_server_bg)
    ImageView serverBgView;
    @ViewInject(R.id.tv_server_title)
    TextView serverTitleView;
    @ViewInject(R.id.tv_server_content)
    TextView serverContentView;
    @ViewInject(R.id.tv_server_money)
    TextView serverMoneyView;
    @ViewInject(R.id.tv_about)
    TextView aboutView;
    @ViewInject(R.id.sv)
    MyScrollView scrollView;

    /**
     * Filled only from the launching intent in initData. It is null when the extra is missing, in
     * which case the screen closes at once.
     */
    DarenApplyBean applyBean;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.rl_header)
    RelativeLayout headerLayout;
    @ViewInject(R.id.iv_bg)
    ImageView bgImage;
    @ViewInject(R.id.civ_header)
    CircleImageView headerAvatar;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.apply_daren_three);
    }

    @Override
    protected void initData() {
        titleView.setText("预览效果");
        registerView.setVisibility(View.INVISIBLE);
        // The key must match the one ApplyTwo uses when it starts this screen.
        applyBean = (DarenApplyBean) getIntent().getSerializableExtra("daren");
        if (applyBean == null) {
            app.toast("请传递参数");
            finish();
        } else {
            app.getImageLoader().displayImage(applyBean.getUInfo().getBgimg(), bgImage);
            // The avatar and name come from settings, not from the bean, so they reflect the
            // signed-in user as stored locally.
            app.getImageLoader().displayImage(app.getSetting().getString("avatar_img", ""), headerAvatar);
            usernameView.setText(app.getSetting().getString("username", ""));
            // A gender value of "1" shows the male icon. Any other value, including "0" or "2",
            // shows the female icon.
            if (applyBean.getUInfo().getGender().equals("1")) {
                genderIcon.setImageResource(R.drawable.icon_nan);
            } else {
                genderIcon.setImageResource(R.drawable.icon_nv);
            }

            professionView.setText(applyBean.getUInfo().getProfession());
            // Only index 0 is shown. ApplyTwo inserts each newly added service at index 0 and
            // refuses to submit with an empty list, so this is the most recently added service.
            app.getImageLoader().displayImage(applyBean.getSInfo().get(0).getCover(), serverBgView);
            serverTitleView.setText(applyBean.getSInfo().get(0).getTitle());
            serverMoneyView.setText(applyBean.getSInfo().get(0).getPrice());
            // The preview field holds HTML markup and is rendered as styled text instead of shown
            // raw.
            serverContentView.setText(Html.fromHtml(applyBean.getSInfo().get(0).getPreview()));
            aboutView.setText(applyBean.getUInfo().getRemark());
        }
    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onBackPressed() {
        // RESULT_OK here and under iv_back makes ApplyTwo's request-code-10 branch finish, which
        // in turn finishes ApplyOne.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Event({R.id.iv_back, R.id.iv_colse})
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_back:
                setResult(RESULT_OK);
                finish();
                break;

            case R.id.iv_colse:
                // Hides only the header block and changes no data or result.
                headerLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }
}

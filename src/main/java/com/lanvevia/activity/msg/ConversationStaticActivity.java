/*
 * Hosts a chat conversation screen. onCreate registers a local receiver, injects views, notifies
 * the App, then reads the conversation target and type from the launching intent's data URI and
 * points the embedded ConversationFragment at a rebuilt URI. Order details shown in tv_content
 * come from two places: a JSON string cached in the App's consult preferences under the target id,
 * and ConsultBean extras that arrive later through the receiver. onResume refreshes the title, and
 * onDestroy unregisters the receiver.
 */
package com.lanvevia.activity.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.App;
import com.lanvevia.R;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.SendConsultBean;
import com.lanvevia.utils.JsonUtils;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Conversation;

import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ConversationStaticActivity extends FragmentActivity {

    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;

    private String targetId;
    private String targetIds;
    private Conversation.ConversationType conversationType;

    ConsultBean consultBean;

    private ContentBroadCast contentReceiver = new ContentBroadCast();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("showDetails");
        // Paired with the unregisterReceiver call in onDestroy, so the receiver lives exactly as
        // long as this activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(contentReceiver, intentFilter);
        // xUtils fills the @ViewInject fields and binds the @Event handler here; onResume relies
        // on titleView and registerView being set by this call.
        x.view().inject(this);
        ((App) getApplication()).onConversationOpened();
        // handleIntent must run before showOrderInfo, because it sets targetId, which
        // showOrderInfo uses as the preferences key.
        handleIntent(getIntent());
        showOrderInfo();
    }

    /**
     * 展示订单相关信息
     */
    private void showOrderInfo() {
        TextView contentView = (TextView) findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(targetId)) {
            App app = (App) getApplication();
            String json = app.getConsultPreferences().getString(targetId, "");
            if (!TextUtils.isEmpty(json)) {
                SendConsultBean consultBean = JsonUtils.fromJson(json, SendConsultBean.class);
                // For status "5" or "6" the cached entry is overwritten with an empty string, so
                // on the next open the isEmpty check skips it and nothing is shown.
                if (consultBean.status.equals("5") || consultBean.status.equals("6")) {
                    app.getConsultPreferences().edit().putString(targetId, "").commit();
                    contentView.setText("");
                } else {
                    String cid = consultBean.cid;
                    // Shown as the prefix, the cid, a full-width space, then the content text.
                    contentView.setText("订单编号: " + cid + "　" + consultBean.content);
                }
            }
        }
    }

    private void handleIntent(Intent intent) {

        targetId = intent.getData().getQueryParameter("targetId");
        targetIds = intent.getData().getQueryParameter("targetIds");
        // The last path segment is upper-cased with Locale.ROOT to match enum constant names, so a
        // segment "private" becomes PRIVATE; a segment matching no constant makes valueOf throw
        // IllegalArgumentException.
        conversationType = Conversation.ConversationType.valueOf(
                intent.getData().getLastPathSegment().
                        toUpperCase(Locale.ROOT));
        //显示会话界面
        loadConversation(conversationType, targetId);
    }

    /**
     * 加载会话页面
     *
     * @param type      会话类型
     * @param mTargetId 会话目标 id
     */
    private void loadConversation(Conversation.ConversationType type, String mTargetId) {
        ConversationFragment fragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.conversation);
        Uri uri = Uri.parse("rong://" + getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation").appendPath(type.getName().toLowerCase())
                .appendQueryParameter("targetId", mTargetId).build();

        fragment.setUri(uri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // INVISIBLE hides the view but keeps its space in the layout.
        registerView.setVisibility(View.INVISIBLE);
        if (HomeActivity.instance != null) {
            // The message is sent only while the static HomeActivity instance is non-null.
            HomeActivity.instance.handler.sendEmptyMessage(8000);
        }
        // A title query parameter on the data URI wins; otherwise the "title" string extra is
        // used.
        if (!TextUtils.isEmpty(getIntent().getData().getQueryParameter("title"))) {
            titleView.setText(getIntent().getData().getQueryParameter("title"));
        } else {
            titleView.setText(getIntent().getStringExtra("title"));
        }

    }

    @Event(value = {R.id.iv_back})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contentReceiver);
    }

    public class ContentBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            TextView contentView = (TextView) findViewById(R.id.tv_content);
            // Each broadcast overwrites the activity's consultBean field; a missing extra yields
            // null and leaves the view untouched.
            consultBean = (ConsultBean) intent.getSerializableExtra("showDetails");
            if (consultBean != null) {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText("订单编号: " + consultBean.cid + "　" + consultBean.content);
            }
        }
    }
}

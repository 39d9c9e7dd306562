/*
 * Shows the signed-in member's own published consultations in a pull-to-refresh list that is
 * loaded from the server one page at a time, and drives each row's next step by its status code.
 * loadConsults fills the shared consults list and then creates or refreshes ConsultAdapter, which
 * draws each row and sends taps to payment, applicant selection, chat, evaluation or detail
 * screens. Chat taps go through sendConsultMessage, which may first send a one-time intro message
 * through RongIM; it then posts a delayed message to handler, which broadcasts the consultation
 * locally as "showDetails". A RESULT_OK from the payment or selection screen, or any "ok"
 * broadcast caught by RefreshReceiver, reloads the list from page one.
 */
package com.lanvevia.activity.my.consult;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.App;
import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.MyConsultDetailsActivity;
import com.lanvevia.activity.consult.recommend.MyJoinDetailsActivity;
import com.lanvevia.activity.publish.PublishConsult2Activity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.SendConsultBean;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我发布的问题
 */
public class MyPublish extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.lv_my_publish_consult)
    PullToRefreshListView listView;
    @ViewInject(R.id.iv_info_null)
    ImageView emptyView;

    /**
     * Created on the first successful load and bound to the consults list itself, so later appends
     * only need notifyDataSetChanged.
     */
    ConsultAdapter adapter;
    /**
     * Number of the last page requested, with 0 meaning none yet. loadConsults pre-increments it
     * before sending, so a refresh asks for page 1 and each later call asks for the next page.
     */
    private int page = 0;
    /**
     * Backing list shared with the adapter. A refresh clears it in place rather than replacing it,
     * so the adapter's reference stays valid.
     */
    private List<ConsultBean> consults = new ArrayList<>();
    /**
     * Holds the most recently built evaluation dialog so the request's success callback can
     * dismiss it.
     */
    private android.support.v7.app.AlertDialog dialog;
    /**
     * Registered in initViews and unregistered in onDestroy.
     */
    private RefreshReceiver receiver;

    /**
     * Built while the activity is created, so it is bound to the main thread's looper and
     * handleMessage runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Code 2000 is posted by the chat paths, with a ConsultBean serialised to JSON in
                // obj and a delay of 500 or 1000 ms. Here it is parsed back into a ConsultBean and
                // broadcast with action "showDetails" under an extra of the same name.
                case 2000:
                    Intent intent = new Intent();
                    intent.setAction("showDetails");
                    // toString() is applied because senders store either the JsonUtils.toJson
                    // result or its string form in obj.
                    intent.putExtra("showDetails", (Serializable) JsonUtils.fromJson(msg.obj.toString(), ConsultBean.class));
                    // LocalBroadcastManager delivers only to receivers inside this app's process.
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                    break;
            }
        }
    };

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.my_publish_consult);
    }

    /**
     * Left empty; the first load starts from initViews instead.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // receiver is non-null only once initViews has registered it. The guard avoids
        // unregistering a receiver that was never registered, which throws
        // IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        receiver = new RefreshReceiver();
        // Registered with the context, not with LocalBroadcastManager, so any broadcast with
        // action "ok" that reaches this activity triggers a full reload.
        IntentFilter mFilter = new IntentFilter("ok");
        registerReceiver(receiver, mFilter);
        // INVISIBLE hides the header button but keeps its space in the title bar.
        registerView.setVisibility(View.INVISIBLE);
        titleView.setText("我发布的");
        // Reaching the last visible row requests the next page, and its rows are appended to the
        // current list.
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadConsults(false);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadConsults(true);
            }
        });
        // Initial load, page 1.
        loadConsults(true);
    }

    /**
     * 加載我发布的疑问
     *
     * @param isRefresh 是否从第一页重新加载
     */
    private void loadConsults(boolean isRefresh) {
        // A refresh resets the page counter and empties the list. The adapter is notified at once
        // so the ListView stops showing rows that are no longer in its data.
        if (isRefresh) {
            page = 0;
            consults.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/myConsult"));
        params.addBodyParameter("type", "1");
        // With the pre-increment, a refresh sends page "1"; each later call sends 2, 3 and so on.
        params.addBodyParameter("page", (++page) + "");
        sendRequest(params, new HttpCallback(activity) {
            @Override
            public void success(String result) {
                try {
                    // The response is expected to be a JSON array of consultations. Each element
                    // is turned back into a string, mapped to a ConsultBean and appended in order,
                    // so an empty array appends nothing.
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        ConsultBean bean = JsonUtils.fromJson(array.get(i).toString(), ConsultBean.class);
                        consults.add(bean);
                    }
                    if (adapter == null) {
                        adapter = new ConsultAdapter(activity, consults);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // The empty-state image shows only when page 1 came back with no items. For
                    // example, an empty page 3 with 20 rows already listed keeps it hidden.
                    if (page == 1 && consults.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // Stops the pull-to-refresh indicator. It sits inside the try, so on a
                    // JSONException only the stack trace is printed.
                    listView.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Opens a private chat with the consultation's selected user. Before the first chat for that
     * consultation it sends an intro text, and in every case it then queues the "showDetails"
     * broadcast.
     */
    private void sendConsultMessage(final ConsultBean bean) {
        final SendConsultBean sendBean = new SendConsultBean();
        // The preview keeps at most the first 16 characters. A 20-character question is cut to 16,
        // and a 10-character one is kept whole.
        if (bean.content.length() >= 16) {
            sendBean.content = bean.content.substring(0, 16);
        } else {
            sendBean.content = bean.content;
        }
        sendBean.status = bean.status;
        sendBean.cid = bean.cid;
        // The sender uid comes from the saved settings and falls back to "" when none is stored.
        sendBean.uid = App.getInstance().getSetting().getString("uid", "");
        // The flag is keyed by "cid:uid" of the consultation, so cid 12 with uid 34 gives key
        // "12:34". The default true means no chat has been set up yet; it is set to false only
        // after an intro message is sent successfully.
        if (app.getSetting().getBoolean(bean.cid + ":" + bean.uid, true)) {
            // The visible text is a label, the cid and the preview. The full SendConsultBean JSON
            // rides along as the message extra.
            TextMessage content = new TextMessage("来自订单号:" + bean.cid + " " + sendBean.content);
            content.setExtra(JsonUtils.toJson(sendBean));
            // Addressed to the selected user's uid as a PRIVATE conversation.
            final io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(bean.selected_user.uid, Conversation.ConversationType.PRIVATE, content);
            if (message != null) {
                // Sent with null push content and push data.
                RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(io.rong.imlib.model.Message message) {

                    }

                    @Override
                    public void onSuccess(io.rong.imlib.model.Message message) {
                        //消息发送成功
                        int[] ids = new int[]{message.getMessageId()};
                        // Only the local copy is removed by its message id once delivery succeeds.
                        RongIM.getInstance().getRongIMClient().deleteMessages(ids);//删除单条消息
                        //跳转到聊天界面
                        RongIM.getInstance().startPrivateChat(activity, bean.selected_user.uid, bean.selected_user.username);
                        // Queues the "showDetails" broadcast 500 ms after the chat screen is
                        // started.
                        Message msg = Message.obtain();
                        msg.obj = JsonUtils.toJson(bean).toString();
                        msg.what = 2000;
                        handler.sendMessageDelayed(msg, 500);
                        //标记该订单的聊天已建立
                        app.getSetting().edit().putBoolean(bean.cid + ":" + bean.uid, false).commit();
                    }

                    // The failure is ignored. The settings flag stays true, so the next tap tries
                    // the intro message again.
                    @Override
                    public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                        //消息发送失败
                    }
                });
            }
        } else {
            //聊天窗口已建立
            RongIM.getInstance().startPrivateChat(activity, bean.selected_user.uid, bean.selected_user.username);
            // The chat already exists, so the chat is opened directly without sending, and the
            // same broadcast is queued.
            Message msg = Message.obtain();
            msg.obj = JsonUtils.toJson(bean);
            msg.what = 2000;
            handler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results count. Code 66 comes from the payment screen and 500 from the
        // applicant-selection screen, and both reload from page 1. Cancelled results and other
        // codes are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 66:
                    loadConsults(true);
                    break;
                case 500:
                    loadConsults(true);
                    break;
            }
        }
    }

    /**
     * xUtils binds the iv_back click to this method through the annotation.
     */
    @Event(R.id.iv_back)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Renders one row per ConsultBean and chooses its labels and click targets from the status.
     */
    private class ConsultAdapter extends BaseListAdapter<ConsultBean> {

        public ConsultAdapter(Context c, List<ConsultBean> list) {
            super(c, list);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given. The child views are still looked up on
            // every call.
            convertView = convertView == null ? View.inflate(activity, R.layout.item_my_publish, null) : convertView;
            TextView timerText, typeText, contentText, moneyText, timeText, joinNumberText, btnView;
            timerText = (TextView) convertView.findViewById(R.id.tv_timer);
            typeText = (TextView) convertView.findViewById(R.id.tv_type);
            contentText = (TextView) convertView.findViewById(R.id.tv_content);
            moneyText = (TextView) convertView.findViewById(R.id.tv_money);
            RelativeLayout headerLayout = (RelativeLayout) convertView.findViewById(R.id.rl_header);
            CircleImageView headerView = (CircleImageView) convertView.findViewById(R.id.civ_select_header);
            timeText = (TextView) convertView.findViewById(R.id.tv_time);
            joinNumberText = (TextView) convertView.findViewById(R.id.tv_join_number);
            btnView = (TextView) convertView.findViewById(R.id.tv_btn);
            RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.rl_apy);
            RelativeLayout dapay = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            final ConsultBean bean = list.get(position);
            // Status codes handled here are 0 unpaid, 2 waiting for a taker, 3 and 4 in progress,
            // 5 completed, 6 closed, 7 taker marked done, 8 refund requested and 9 in dispute. Any
            // other value matches no case.
            switch (Integer.parseInt(bean.status)) {
                case 0:
                    layout.setVisibility(View.GONE);
                    btnView.setText("未支付,现在去支付");
                    break;
                case 2:
                    //未接单
                    layout.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.GONE);
                    joinNumberText.setVisibility(View.VISIBLE);
                    joinNumberText.setText(bean.applynumber + "人报名");
                    // setCompoundDrawables uses the drawable's bounds as given, so they are set to
                    // the minimum size first to make the timer icon appear.
                    Drawable dr2 = getResources().getDrawable(R.drawable.icon_timer);
                    dr2.setBounds(0, 0, dr2.getMinimumWidth(), dr2.getMinimumHeight());

                    timeText.setCompoundDrawables(dr2, null, null, null);
                    timeText.setText(bean.end_time_zh);
                    // For a public consultation the text invites choosing among the applicants.
                    // Otherwise the member just waits for the taker.
                    if (bean.is_public.equals("1")) {
                        btnView.setText("有" + bean.applynumber + "人报名,去选定接单人");
                    } else {
                        btnView.setText("等待对方接单");
                    }
                    break;
                case 3:
                case 4:
                    layout.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);
                    joinNumberText.setVisibility(View.GONE);
                    app.getImageLoader().displayImage(bean.selected_user.avatar_img, headerView);
                    // Statuses 3 and 4 show the same button text; only 3 adds the timer icon.
                    if (Integer.parseInt(bean.status) == 3) {
                        Drawable dr = getResources().getDrawable(R.drawable.icon_timer);
                        dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());

                        timeText.setCompoundDrawables(dr, null, null, null);
                        timeText.setText(bean.end_time_zh);
                        btnView.setText("订单处理中，快跟对方聊聊");
                    } else {
                        timeText.setText(bean.end_time_zh);
                        btnView.setText("订单处理中，快跟对方聊聊");
                    }
                    break;
                case 5:
                    layout.setVisibility(View.VISIBLE);
                    joinNumberText.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.VISIBLE);
                    app.getImageLoader().displayImage(bean.selected_user.avatar_img, headerView);
                    // A completed order clears any icon left beside the time.
                    timeText.setCompoundDrawables(null, null, null, null);
                    timeText.setText(bean.end_time_zh);
                    // can_evalutaion picks the text. It is cleared after a successful evaluation,
                    // so the row then reads as completed.
                    if (bean.can_evalutaion) {
                        btnView.setText("订单已完成,期待您的好评");
                    } else {
                        btnView.setText("已完成");
                    }
                    break;
                case 6:
                    //已关闭订单
                    layout.setVisibility(View.GONE);
                    timeText.setText(bean.end_time_zh);
                    btnView.setText("订单已关闭,悬赏已退回您的帐号中");
                    break;
                case 7:
                    layout.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);
                    joinNumberText.setVisibility(View.GONE);
                    app.getImageLoader().displayImage(bean.selected_user.avatar_img, headerView);
                    timeText.setText(bean.end_time_zh);
                    btnView.setText("对方已确定订单完成,等待您的确认");
                    break;
                case 8:
                    //申请退款
                    layout.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);
                    joinNumberText.setVisibility(View.GONE);
                    app.getImageLoader().displayImage(bean.selected_user.avatar_img, headerView);
                    Drawable dr3 = getResources().getDrawable(R.drawable.icon_timer);
                    dr3.setBounds(0, 0, dr3.getMinimumWidth(), dr3.getMinimumHeight());
                    timeText.setCompoundDrawables(dr3, null, null, null);
                    timeText.setText(bean.end_time_zh);
                    btnView.setText("你申请了退款，等待对方确认");
                    break;
                case 9:
                    timeText.setText(bean.end_time_zh);
                    layout.setVisibility(View.VISIBLE);
                    joinNumberText.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.VISIBLE);
                    app.getImageLoader().displayImage(bean.selected_user.avatar_img, headerView);
                    // is_done chooses which of the two dispute messages is shown.
                    if (bean.is_done) {
                        //不同意完成
                        btnView.setText("不同意完成，客服介入处理中");
                    } else {
                        //对方不同意退款
                        btnView.setText("对方不同意退款，客服介入处理中");
                    }
                    break;
            }
            // These fields are set for every row, whatever the status.
            typeText.setText("类别：" + bean.type_name);
            timerText.setText(bean.dateline_zh);
            contentText.setText(bean.content);
            moneyText.setText("悬赏金：" + bean.advisory_fee + "元");
            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is parsed again at click time from the captured bean, so the
                    // action follows the bean's status when tapped.
                    switch (Integer.parseInt(bean.status)) {
                        case 0:
                            //未支付,去支付
                            startActivityForResult(new Intent(activity, PublishConsult2Activity.class).putExtra("consultBean", bean), 66);
                            break;
                        case 2:
                            if (bean.is_public.equals("1")) {
                                // Request code 500 reloads the list once an applicant has been
                                // chosen.
                                startActivityForResult(new Intent(activity, MyJoinDetailsActivity.class).putExtra("consultBean", bean), 500);
                            } else {
                                app.toast("等待对方接单");
                            }
                            break;
                        case 3:
                            // Opening the chat requires a login. Without one, isLogin decides
                            // what happens and nothing is sent.
                            if (app.isLogin()) {
                                sendConsultMessage(bean);
                            }
                            break;
                        case 4:
                            if (app.isLogin()) {
                                sendConsultMessage(bean);
                            }
                            break;
                        case 5:
                            // The dialog checks the status and evaluation flag itself, so tapping
                            // a row that has already been evaluated does nothing.
                            showEvaluateDialog(bean, btnView, position);
                            break;
                        case 7:
                        case 8:
                            // Both statuses open the detail screen by cid. Statuses 6 and unknown
                            // values have no button action.
                            startActivity(new Intent(activity, MyConsultDetailsActivity.class).putExtra("cid", bean.cid));
                            break;
                        case 9:
                            if (app.isLogin()) {
                                // A dispute opens a chat with the support account from kefu_id
                                // under a fixed display name. The broadcast is queued after 1000
                                // ms instead of 500.
                                RongIM.getInstance().startPrivateChat(activity, bean.kefu_id
                                        , "星云客服");
                                Message msg = Message.obtain();
                                msg.obj = JsonUtils.toJson(bean);
                                msg.what = 2000;
                                handler.sendMessageDelayed(msg, 1000);
                            }
                            break;
                    }
                }
            });
            // Tapping the row body sends unpaid consultations to payment with code 66 and all
            // others to the detail screen.
            dapay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bean.status.equals("0")) {
                        startActivityForResult(new Intent(activity, PublishConsult2Activity.class).putExtra("consultBean", bean), 66);
                    } else {
                        startActivity(new Intent(activity, MyConsultDetailsActivity.class).putExtra("cid", bean.cid));
                    }
                }
            });
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the selected user's profile by uid.
                    startActivity(new Intent(activity, SpaceActivity.class).putExtra("uid", bean.selected_user.uid));
                }
            });
            return convertView;
        }
    }

    /**
     * Shows a rating and comment dialog only when the status is "5" and the consultation can still
     * be evaluated; otherwise the call does nothing.
     */
    private void showEvaluateDialog(final ConsultBean bean, final TextView tv, final int position) {
        if (bean.status.equals("5") && bean.can_evalutaion) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
            // Reuses the ppp_consult_join layout: the agreement text and cancel button are hidden,
            // while the rating bar and the row of preset comments are shown.
            View view = View.inflate(activity, R.layout.ppp_consult_join, null);
            final EditText editText = (EditText) view.findViewById(R.id.et_consult_join_mobile);
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            final TextView consultJoinAgreementText = (TextView) view.findViewById(R.id.tv_msg);
            TextView title = (TextView) view.findViewById(R.id.tv_title);
            TextView okText = (TextView) view.findViewById(R.id.tv_consult_join_ok);
            TextView cancelText = (TextView) view.findViewById(R.id.tv_consult_join_cancle);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_recommend);
            layout.setVisibility(View.VISIBLE);
            final RadioButton one = (RadioButton) view.findViewById(R.id.rb_one);
            final RadioButton two = (RadioButton) view.findViewById(R.id.rb_two);
            final RadioButton three = (RadioButton) view.findViewById(R.id.rb_three);
            final RadioButton four = (RadioButton) view.findViewById(R.id.rb_four);
            // The four listeners act as one single-choice group. Checking a button unchecks the
            // others, colours it white and the rest in the accent colour, and copies its trimmed
            // label into the comment box. Unchecking the others fires their listeners with
            // isChecked false, which do nothing.
            one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        one.setTextColor(Color.WHITE);
                        two.setTextColor(0xFFFE8733);
                        three.setTextColor(0xFFFE8733);
                        four.setTextColor(0xFFFE8733);
                        two.setChecked(false);
                        three.setChecked(false);
                        four.setChecked(false);
                        editText.setText(one.getText().toString().trim());
                    }
                }
            });
            two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        one.setTextColor(0xFFFE8733);
                        two.setTextColor(Color.WHITE);
                        three.setTextColor(0xFFFE8733);
                        four.setTextColor(0xFFFE8733);
                        one.setChecked(false);
                        three.setChecked(false);
                        four.setChecked(false);
                        editText.setText(two.getText().toString().trim());
                    }
                }
            });
            three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        one.setTextColor(0xFFFE8733);
                        two.setTextColor(0xFFFE8733);
                        three.setTextColor(Color.WHITE);
                        four.setTextColor(0xFFFE8733);
                        one.setChecked(false);
                        two.setChecked(false);
                        four.setChecked(false);
                        editText.setText(three.getText().toString().trim());
                    }
                }
            });
            four.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        one.setTextColor(0xFFFE8733);
                        two.setTextColor(0xFFFE8733);
                        three.setTextColor(0xFFFE8733);
                        four.setTextColor(Color.WHITE);
                        one.setChecked(false);
                        two.setChecked(false);
                        three.setChecked(false);
                        editText.setText(four.getText().toString().trim());
                    }
                }
            });
            consultJoinAgreementText.setVisibility(View.GONE);
            title.setText("印象评价");
            ratingBar.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.GONE);
            editText.setHint("您可以在这里输入对接单人的评价");
            editText.setSingleLine(false);
            okText.setText("确定");
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A zero rating is not submitted. It is raised to 1 with a toast, and the user
                    // has to tap again to send.
                    if (ratingBar.getRating() == 0) {
                        app.toast("您还是适当的打点分吧！自动选择1分");
                        ratingBar.setRating(1);
                    } else if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                        app.toast("TA办得好不好呢?简单说两句吧");
                    } else {
                        // Posts the cid, the selected user's uid, the star rating as a float
                        // string such as "4.0", and the trimmed comment.
                        RequestParams params = new RequestParams(ApiUrls.getUrl("consult/evalutaion"));
                        params.addBodyParameter("cid", bean.cid);
                        params.addBodyParameter("uid", bean.selected_user.uid + "");
                        params.addBodyParameter("star", ratingBar.getRating() + "");
                        params.addBodyParameter("comment", editText.getText().toString().trim());
                        sendRequest(params, new HttpCallback(activity) {
                            @Override
                            public void success(String result) {
                                //修改评价状态
                                consults.get(position).can_evalutaion = false;
                                // The flag is cleared on both the list entry and the captured
                                // bean, so the row redraws as completed and the dialog will not
                                // open again for it.
                                bean.can_evalutaion = false;
                                adapter.notifyDataSetChanged();
                                // Dismisses the dialog through the field, which refers to the
                                // dialog built most recently.
                                dialog.dismiss();
                                DialogUtils.showDialog(activity, "提示", "评价成功", "关闭", null);
                            }
                        });
                    }
                }
            });
            // Cancelable, so back or an outside tap closes the dialog without submitting.
            builder.setCancelable(true);
            dialog = builder.create();
            // Zero spacing lets the custom layout fill the dialog without the default padding.
            dialog.setView(view, 0, 0, 0, 0);
            dialog.show();
        }
    }

    /**
     * onReceive runs on the main thread, so reloading here from page 1 can touch the list and
     * adapter directly.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadConsults(true);
        }
    }
}

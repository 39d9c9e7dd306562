/*
 * Shows the paged list of users who signed up for one consult, passed in the intent as
 * "consultBean", and lets the owner act on each of them. loadEnrollList posts the consult id, type
 * "1" and a page number to consult/signList, then appends the parsed entries to enrollList, which
 * EnrollAdapter reads directly. Pull-to-refresh restarts from page 1, and reaching the last item
 * fetches the next page. Each row can open the user's space, dial their bound phone, follow or
 * unfollow them, open a RongIM private chat seeded with a message about the consult, or, when the
 * consult status is "2", assign the consult to that user. Each time a chat is opened, the handler
 * is sent a delayed message, and it broadcasts the consult summary locally.
 */
package com.lanvevia.activity.consult.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.App;
import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.EnrollBean;
import com.lanvevia.bean.json.SendConsultBean;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.LinearLineWrapLayout;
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
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 征询的接单人列表
 */
public class MyJoinDetailsActivity extends BaseActivity {

    @ViewInject(R.id.tv_title) TextView titleView;

    @ViewInject(R.id.tv_register) TextView registerView;

    @ViewInject(R.id.tv_msg) TextView msgView;

    @ViewInject(R.id.tv_apply_number) TextView applyNumberView;

    @ViewInject(R.id.lv) PullToRefreshListView listView;

    /**
     * Shared by the loader and the adapter as one list instance, so appended rows appear after
     * notifyDataSetChanged; it is cleared only on a refresh.
     */
    ArrayList<EnrollBean> enrollList = new ArrayList<>();

    /**
     * Created on the first successful response and reused for every later page.
     */
    MyJoinDetailsActivity.EnrollAdapter adapter;

    /**
     * Set once in initViews; every request and every row action reads it, which is why the
     * activity finishes when it is missing.
     */
    ConsultBean consultBean;

    /**
     * Holds the last page number requested; a refresh sets it to 0 and the request pre-increments
     * it, so the first page sent is 1.
     */
    private int pageIndex = 0;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.my_join_consult_details);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // When the serializable "consultBean" extra is absent, a toast is shown and the activity
        // finishes without wiring any listeners or loading anything.
        consultBean = (ConsultBean) getIntent().getSerializableExtra("consultBean");
        if (consultBean == null) {
            app.toast("请传递参数consultBean");
            finish();
        } else {
            titleView.setText("接单人列表");
            registerView.setVisibility(View.INVISIBLE);

            // Reaching the last visible row requests the next page and appends it to the rows
            // already shown, without clearing them.
            listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    loadEnrollList(false);
                }
            });
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // A pull-down reloads from page 1, discarding the rows loaded so far.
                    loadEnrollList(true);
                }
            });

            // The initial load uses the refresh path, so it starts from page 1 with an empty list.
            loadEnrollList(true);
        }
    }

    @Override
    protected void initEvent() {

    }

    /**
     * Passing true resets paging and clears the list before requesting; false appends the next
     * page. The negated flag is passed as the third HttpCallback argument. Example: the first load
     * sends page 1, and the next two last-item events send pages 2 and 3.
     */
    private void loadEnrollList(final boolean showBaseProgressDialog) {
        if (showBaseProgressDialog) {
            pageIndex = 0;
            // The list is cleared and the adapter notified before the request, so stale rows are
            // not shown while the new first page loads.
            enrollList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        RequestParams params = new RequestParams(ApiUrls.getUrl("consult/signList"));
        params.addBodyParameter("cid", consultBean.cid);
        params.addBodyParameter("type", "1");
        // The counter advances when the request is built, not when it succeeds, so a failed
        // request still moves the next page number forward.
        params.addBodyParameter("page", ++pageIndex + "");

        sendRequest(params, new HttpCallback(context, false, !showBaseProgressDialog) {
            @Override
            public void success(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // subject and apply_num use optString, so missing keys give empty text. uList
                    // uses getString, so a missing key throws JSONException and adds no rows.
                    msgView.setText(jsonObject.optString("subject"));
                    applyNumberView.setText("共 " + jsonObject.optString("apply_num") + " 人报名");
                    // uList is read as a string and parsed as an array; each element is turned
                    // back into a string and mapped to EnrollBean by JsonUtils.
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("uList"));
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        EnrollBean enrollBean = JsonUtils.fromJson(jsonArray.getString(i), EnrollBean.class);
                        enrollList.add(enrollBean);
                    }
                    // The adapter wraps enrollList itself, so later pages only need a notify.
                    if (adapter == null) {
                        adapter = new MyJoinDetailsActivity.EnrollAdapter(context, enrollList);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether parsing succeeded or threw, so the pull-to-refresh indicator is
                    // always stopped.
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * For what 2000, obj carries the JSON of a SendConsultBean. It is parsed as a ConsultBean and
     * sent as a local broadcast whose action and extra key are both "showDetails". The senders
     * post it 500 ms after starting the private chat.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2000:
                    Intent intent = new Intent();
                    intent.setAction("showDetails");
                    MLog.e(msg.obj.toString());
                    intent.putExtra("showDetails", (Serializable) JsonUtils.fromJson(msg.obj.toString(), ConsultBean.class));
                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * Binds each EnrollBean to a recycled row and attaches per-row listeners that capture that
     * row's bean.
     */
    private class EnrollAdapter extends BaseListAdapter<EnrollBean> {

        public EnrollAdapter(Context context, List<EnrollBean> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyJoinDetailsActivity.EnrollViewHolder holder;
            // A new row is inflated and its views are looked up once, then cached in the tag;
            // recycled rows reuse the cached holder.
            if (convertView == null) {
                holder = new MyJoinDetailsActivity.EnrollViewHolder();
                convertView = View.inflate(context, R.layout.item_enroll_recomed, null);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.civ_user);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
                holder.numView = (TextView) convertView.findViewById(R.id.tv_num);
                holder.rateView = (TextView) convertView.findViewById(R.id.tv_rate);
                holder.adeptLayout = (LinearLineWrapLayout) convertView.findViewById(R.id.llwl);
                holder.speakView = (TextView) convertView.findViewById(R.id.tv_speak);
                holder.selectView = (ImageView) convertView.findViewById(R.id.iv_select_ta);
                holder.phoneView = (TextView) convertView.findViewById(R.id.tv_enroll_phone);
                holder.sendView = (TextView) convertView.findViewById(R.id.tv_enroll_send);
                holder.attendView = (TextView) convertView.findViewById(R.id.tv_enroll_attend);
                convertView.setTag(holder);
            } else {
                holder = (MyJoinDetailsActivity.EnrollViewHolder) convertView.getTag();
            }

            final EnrollBean enroll = list.get(position);

            // With an empty avatar_img the recycled image view is reset to the default image so it
            // does not keep the image from the row it showed before.
            if (!TextUtils.isEmpty(enroll.avatar_img)) {
                app.getImageLoader().displayImage(enroll.avatar_img, holder.avatarView);
            } else {
                holder.avatarView.setImageResource(R.drawable.default_user_img);
            }
            holder.nameView.setText(enroll.username);
            if (!TextUtils.isEmpty(enroll.remark)) {
                holder.speakView.setVisibility(View.VISIBLE);
                String str = "<font color='#666666'>" + "TA说:" + "  " + "</font>" + "<font color='#333333'>" + enroll.remark + "</font>";
                holder.speakView.setText(Html.fromHtml(str));
            } else {
                holder.speakView.setVisibility(View.GONE);
            }
            // A missing province is shown as "未知" so a recycled row does not keep the previous
            // row's location.
            if (!TextUtils.isEmpty(enroll.inprovince)) {
                holder.locationView.setText(enroll.inprovince);
            } else {
                holder.locationView.setText("未知");
            }
            // The order count and success rate are shown as received, each after a two-space
            // label.
            holder.numView.setText("接单次数" + "  " + enroll.apply_consult);
            holder.rateView.setText("接单成功率" + "  " + enroll.complete_rate);
            // The label follows is_followed, which the follow listener below updates after a
            // successful request.
            if (enroll.is_followed) {  // 已关注
                holder.attendView.setText("已关注");
            } else {
                holder.attendView.setText("关注此人");
            }

            // removeAllViews runs for every row, so a recycled row with no adept shows no tags.
            holder.adeptLayout.removeAllViews();
            if (!TextUtils.isEmpty(enroll.adept)) {    // 擅长领域信息
                // adept is a comma-separated list, and empty pieces are skipped: "a,,b" yields two
                // tags. Padding is in raw pixels, while the margins convert 13 and 10 through
                // DensityUtil.pid2px.
                String adeptStr[] = enroll.adept.split(",");
                for (String s : adeptStr) {
                    if (!TextUtils.isEmpty(s)) {
                        TextView text = new TextView(context);
                        text.setPadding(20, 10, 20, 10);
                        text.setText(s);
                        text.setTextSize(12);
                        text.setBackgroundResource(R.drawable.btn_good_shape);
                        LinearLineWrapLayout.LayoutParams tv_params = new LinearLineWrapLayout.LayoutParams(LinearLineWrapLayout.LayoutParams.WRAP_CONTENT, LinearLineWrapLayout.LayoutParams.WRAP_CONTENT);
                        tv_params.rightMargin = DensityUtil.pid2px(context, 13);
                        tv_params.bottomMargin = DensityUtil.pid2px(context, 10);
                        holder.adeptLayout.addView(text, tv_params);
                    }
                }
            }

            // A final copy of the holder, so the anonymous follow callbacks can change the label
            // text.
            final MyJoinDetailsActivity.EnrollViewHolder finalHolder = holder;
            // Both the avatar and the nickname open SpaceActivity with the row's uid.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {    // 头像
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SpaceActivity.class);
                    intent.putExtra("uid", enroll.uid);
                    startActivity(intent);
                }
            });
            holder.nameView.setOnClickListener(new View.OnClickListener() {        // 昵称
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SpaceActivity.class);
                    intent.putExtra("uid", enroll.uid);
                    startActivity(intent);
                }
            });
            holder.phoneView.setOnClickListener(new View.OnClickListener() {       // 电话
                @Override
                public void onClick(View v) {
                    try {
                        // A null, empty or non-numeric bind_phone makes Long.parseLong throw
                        // NumberFormatException, which is reported as no bound phone.
                        Long phoneNumber = Long.parseLong(enroll.bind_phone);
                        callPhone(phoneNumber);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        app.toast("对方还没有绑定手机");
                    }
                }
            });
            holder.sendView.setOnClickListener(new View.OnClickListener() {       // 私信
                @Override
                public void onClick(View v) {
                    // When the user is not logged in, the click does nothing.
                    if (app.isLogin()) {
                        final SendConsultBean sendConsultBean = new SendConsultBean();
                        // The preview keeps at most the first 16 characters of the consult
                        // content: a 20-character text sends its first 16, and a 10-character text
                        // is sent whole.
                        if (consultBean.content.length() >= 16) {
                            sendConsultBean.content = consultBean.content.substring(0, 16);
                        } else {
                            sendConsultBean.content = consultBean.content;
                        }
                        sendConsultBean.status = consultBean.status;
                        sendConsultBean.cid = consultBean.cid;
                        sendConsultBean.uid = App.getInstance().getSetting().getString("uid", "");

                        // The preference key is "cid:uid" of the consult, defaulting to true. It
                        // is set to false after the first successful send, so later taps for this
                        // consult skip sending and only open the chat, whichever row is tapped.
                        boolean isContinue = app.getSetting().getBoolean(consultBean.cid + ":" + consultBean.uid, true);

                        if (isContinue) {
                            // The visible text starts with the order number and the preview, and
                            // the extra holds the SendConsultBean JSON.
                            TextMessage myTextMessage = new TextMessage("来自订单号:" + consultBean.cid + " " + sendConsultBean.content);
                            myTextMessage.setExtra(JsonUtils.toJson(sendConsultBean));
                            io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(enroll.uid, Conversation.ConversationType.PRIVATE, myTextMessage);
                            if (message != null) {
                                RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                                    @Override
                                    public void onAttached(io.rong.imlib.model.Message message) {

                                    }

                                    @Override
                                    public void onSuccess(io.rong.imlib.model.Message message) {
                                        // On success, the sent message is deleted locally by its
                                        // id. The chat is then opened, the broadcast queued and
                                        // the flag committed. onError does nothing, so the flag
                                        // stays true and the next tap sends again.
                                        int[] deleteMessageIds = new int[]{message.getMessageId()};
                                        RongIM.getInstance().getRongIMClient().deleteMessages(deleteMessageIds);

                                        RongIM.getInstance().startPrivateChat(context, enroll.uid, enroll.username);

                                        Message msg = Message.obtain();
                                        msg.obj = JsonUtils.toJson(sendConsultBean);
                                        msg.what = 2000;
                                        handler.sendMessageDelayed(msg, 500);

                                        app.getSetting().edit().putBoolean(consultBean.cid + ":" + consultBean.uid, false).commit();
                                    }

                                    @Override
                                    public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {

                                    }
                                });
                            }
                        } else {
                            // The intro was already sent for this consult, so only the chat and
                            // the delayed broadcast happen.
                            RongIM.getInstance().startPrivateChat(context, enroll.uid, enroll.username);

                            Message msg = Message.obtain();
                            msg.obj = JsonUtils.toJson(sendConsultBean);
                            msg.what = 2000;
                            handler.sendMessageDelayed(msg, 500);
                        }
                    }
                }
            });

            holder.attendView.setOnClickListener(new View.OnClickListener() {       // 关注此人
                @Override
                public void onClick(View v) {
                    // The endpoint is chosen from the current is_followed value. The label and
                    // flag change only in the success callback, so a failed request leaves the row
                    // as it was.
                    if (enroll.is_followed) {
                        RequestParams params = new RequestParams(ApiUrls.getUrl("Group/exitFollower"));
                        params.addBodyParameter("fid", enroll.uid);
                        sendRequest(params, new HttpCallback(context, false, true) {
                            @Override
                            public void success(String result) {
                                finalHolder.attendView.setText("关注此人");
                                enroll.is_followed = false;
                                app.toast("取消关注成功");
                            }
                        });
                    } else {
                        RequestParams params = new RequestParams(ApiUrls.getUrl("Group/addFollower"));
                        params.addBodyParameter("fid", enroll.uid);
                        sendRequest(params, new HttpCallback(context, false, true) {
                            @Override
                            public void success(String result) {
                                finalHolder.attendView.setText("已关注");
                                enroll.is_followed = true;
                                app.toast("关注成功");
                            }
                        });
                    }
                }
            });

            // For status "0" or "2", every row shows the select-TA image. For any other status,
            // the icon reflects the row's isselected value.
            if (consultBean.status.equals("0") || consultBean.status.equals("2")) {
                holder.selectView.setImageResource(R.drawable.enroll_select_ta);
            } else {
                if (enroll.isselected) {
                    holder.selectView.setImageResource(R.drawable.consult_select_y);
                } else {
                    holder.selectView.setImageResource(R.drawable.consult_select_n);
                }
            }
            holder.selectView.setOnClickListener(new View.OnClickListener() {    // 选TA
                @Override
                public void onClick(View v) {

                    // Only status "2" reacts to the click. After confirmation, consult/select is
                    // posted with the consult id and the row user's uid as suid.
                    if (consultBean.status.equals("2")) {
                        DialogUtils.showDialog(context, "提示", "您确定将订单指派给\"" + enroll.username + "\"吗？", "取消", "确定", new DialogUtils.DialogListener() {
                            @Override
                            public void onConfirm() {
                                RequestParams params = new RequestParams(ApiUrls.getUrl("consult/select"));
                                params.addBodyParameter("cid", consultBean.cid);
                                params.addBodyParameter("suid", enroll.uid);
                                sendRequest(params, new HttpCallback(context
                                ) {
                                    @Override
                                    public void success(String result) {
                                        // Both the confirm button and the dismiss listener set
                                        // RESULT_OK and finish, so the caller receives OK however
                                        // this result dialog is closed.
                                        DialogUtils.showDialog(context, "提示", "操作成功", "关闭", new DialogUtils.DialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                setResult(Activity.RESULT_OK);
                                                MyJoinDetailsActivity.this.finish();
                                            }

                                            @Override
                                            public void onCancel() {

                                            }

                                            @Override
                                            public void onDismiss() {

                                            }
                                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                setResult(Activity.RESULT_OK);
                                                MyJoinDetailsActivity.this.finish();
                                            }
                                        });

                                    }
                                });
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onDismiss() {

                            }
                        });
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Caches the views of one inflated row so getView looks them up only once per row.
     */
    private class EnrollViewHolder {
        CircleImageView avatarView;
        TextView nameView;
        TextView locationView;
        TextView numView;
        TextView rateView;
        LinearLineWrapLayout adeptLayout;
        TextView speakView;
        ImageView selectView;
        TextView phoneView;
        TextView sendView;
        TextView attendView;
    }

    /**
     * Returns without doing anything when there is no network or the user is not logged in;
     * otherwise opens a RongIM private chat with the given id and title.
     */
    private void startChat(String id, String title) {
        if (!app.checkNetworkInfo()) {
            return;
        }
        if (!app.isLogin()) {
            return;
        }
        RongIM.getInstance().startPrivateChat(context, id, title);
    }

    @Event({R.id.iv_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}

/*
 * Shows the consultation orders the signed-in user has taken on, loaded page by page from the
 * Member/myConsult endpoint with type "2". Depending on each order's status and on whether this
 * user was chosen, a row offers the order details, a private chat with the order's author, or a
 * support chat. loadConsults appends into the consults list, and the adapter reads that same list
 * directly, so a refresh clears it in place and does not replace it. Chat actions go through
 * sendConsultMessage, which may first post a short order summary and then opens the chat. After a
 * delay, handler broadcasts a showDetails intent that carries the order rebuilt from JSON.
 */
package com.lanvevia.activity.my.consult;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.App;
import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.SendConsultBean;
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

public class MyJoin extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.lv_my_publish_consult)
    PullToRefreshListView consultListView;

    @ViewInject(R.id.iv_info_null)
    ImageView emptyView;

    /**
     * Stays null until the first successful response, which creates it over the consults list.
     */
    ConsultAdapter adapter;

    /**
     * Number of the last page requested; 0 means no page has been requested since the last
     * refresh.
     */
    private int page = 0;

    /**
     * Shared with ConsultAdapter, so changes here only show after notifyDataSetChanged.
     */
    private List<ConsultBean> consults = new ArrayList<>();

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.my_join_consult);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The title bar's right-hand action is not used on this screen.
        registerView.setVisibility(View.INVISIBLE);
        titleView.setText("我的接单");
        // Reaching the bottom of the list asks for the next page and appends it without clearing
        // what is already shown.
        consultListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadConsults(false);
            }
        });

        consultListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadConsults(true);
            }
        });

        // The first page loads as a refresh, which resets page and the list before the request.
        loadConsults(true);
    }

    private void loadConsults(final boolean isRefresh) {
        // A refresh empties the list and notifies the adapter at once, so old rows disappear
        // before the new response arrives.
        if (isRefresh) {
            page = 0;
            consults.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/myConsult"));
        params.addBodyParameter("type", "2");
        // Pre-increment, so the sent value is one more than before: after a refresh page goes from
        // 0 to 1 and "1" is sent, and the next scroll sends "2".
        params.addBodyParameter("page", "" + ++page);
        sendRequest(params, new HttpCallback(context) {
            @Override
            public void success(String result) {
                try {
                    // The response body is expected to be a JSON array of orders; each element is
                    // turned back into a string and parsed into a ConsultBean.
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        consults.add(JsonUtils.fromJson(array.get(i).toString(), ConsultBean.class));
                    }

                    // The adapter is built only once; after that, new items in the shared list are
                    // shown by notifying it.
                    if (adapter == null) {
                        adapter = new ConsultAdapter(context, consults);
                        consultListView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // The empty image shows only when the first page comes back with no orders; an
                    // empty later page leaves the existing rows and hides the image.
                    if (page == 1 && consults.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // Runs only when parsing succeeds; a JSONException goes to the catch, so the
                    // pull-to-refresh indicator is not marked complete.
                    consultListView.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds one row per order, choosing status text and the action button from the order's status
     * and whether this user was selected.
     */
    private class ConsultAdapter extends BaseListAdapter<ConsultBean> {

        public ConsultAdapter(Context context, List<ConsultBean> items) {
            super(context, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so any property a branch below does not set keeps the value it
            // had for the order this view showed before.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_my_consult_join, null);
            }
            TextView timerView = (TextView) convertView.findViewById(R.id.tv_timer);
            TextView contentView = (TextView) convertView.findViewById(R.id.tv_content);
            TextView moneyView = (TextView) convertView.findViewById(R.id.tv_money);
            TextView typeView = (TextView) convertView.findViewById(R.id.tv_type);
            RelativeLayout selectView = (RelativeLayout) convertView.findViewById(R.id.rl_header);
            CircleImageView select = (CircleImageView) convertView.findViewById(R.id.civ_select_header);
            CircleImageView header = (CircleImageView) convertView.findViewById(R.id.civ_author);
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_username);
            TextView proviceView = (TextView) convertView.findViewById(R.id.tv_profession);
            RelativeLayout itemStatus = (RelativeLayout) convertView.findViewById(R.id.rl_status);
            TextView statusView = (TextView) convertView.findViewById(R.id.tv_time);
            RelativeLayout allView = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            TextView tv_btn = (TextView) convertView.findViewById(R.id.tv_btn);

            final ConsultBean consult = list.get(position);

            // Detailed status handling applies only when this user was selected or the order is
            // still open (status "2"). Any other order shows that the author assigned someone
            // else. The status must be a numeric string, because Integer.parseInt throws on
            // anything else, and a status with no case below leaves the row's views as they were.
            if (consult.isselect_me || consult.status.equals("2")) {
                switch (Integer.parseInt(consult.status)) {
                    case 0:
                        itemStatus.setVisibility(View.VISIBLE);
                        statusView.setText("后台返回有问题.这个锅我不背");
                        tv_btn.setVisibility(View.VISIBLE);
                        tv_btn.setText("后台返回有问题.这个锅我不背");
                        break;
                    // Open order: the button text depends on whether the author pointed the order
                    // at this user. The status line gets a timer icon and the end time.
                    case 2:
                        itemStatus.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.VISIBLE);
                        if (consult.isselect_me) {
                            tv_btn.setText("对方指定向你发单,现在去接单");
                        } else {
                            tv_btn.setText("发单人未指派人选,您还有机会哦");
                        }
                        Drawable drawable = getResources().getDrawable(R.drawable.icon_timer);
                        // setCompoundDrawables draws a drawable only within its bounds, so they
                        // are set to its minimum size first.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        statusView.setCompoundDrawables(drawable, null, null, null);
                        statusView.setText(consult.end_time_zh);
                        break;
                    // Taken order: a selected user gets a chat prompt with the status text, and
                    // anyone else sees that another person was assigned.
                    case 3:
                        itemStatus.setVisibility(View.VISIBLE);
                        if (consult.isselect_me) {
                            tv_btn.setVisibility(View.VISIBLE);
                            tv_btn.setText("您已被选为接单人,快跟对方聊聊");
                            statusView.setText(consult.status_zh);
                        } else {
                            tv_btn.setVisibility(View.GONE);
                            statusView.setCompoundDrawables(null, null, null, null);
                            statusView.setText("发单人已指派其他人");
                        }
                        break;
                    // Unlike status 3, the status line is hidden here and the chat prompt is
                    // always shown.
                    case 4:
                        itemStatus.setVisibility(View.GONE);
                        tv_btn.setVisibility(View.VISIBLE);
                        statusView.setCompoundDrawables(null, null, null, null);
                        statusView.setText(consult.status_zh);
                        tv_btn.setText("您已被选为接单人,快跟对方聊聊");
                        break;
                    // Completed order: for the selected user, can_evalutaion being true means the
                    // author has not rated them yet, and false means they have.
                    case 5:
                        itemStatus.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.VISIBLE);
                        if (consult.isselect_me) {
                            if (consult.can_evalutaion) {
                                tv_btn.setText("订单已完成,对方暂未给您评价");
                            } else {
                                tv_btn.setText("订单已完成,对方已给您评价");
                            }
                        } else {
                            tv_btn.setText("很遗憾，你未被选中，下次努力哟");
                        }
                        statusView.setCompoundDrawables(null, null, null, null);
                        statusView.setText(consult.status_zh);
                        break;
                    // Closed order: for the selected user, is_public "0" shows the closed text on
                    // the status line, and "1" shows it on the button instead; every other case
                    // reports another assignee.
                    case 6:
                        if (consult.isselect_me && consult.is_public.equals("0")) {
                            itemStatus.setVisibility(View.VISIBLE);
                            tv_btn.setVisibility(View.GONE);
                            statusView.setText("订单已关闭");
                        } else if (consult.isselect_me && consult.is_public.equals("1")) {
                            itemStatus.setVisibility(View.GONE);
                            tv_btn.setVisibility(View.VISIBLE);
                            tv_btn.setText("订单已关闭");
                            statusView.setText(consult.status_zh);
                        } else {
                            itemStatus.setVisibility(View.VISIBLE);
                            tv_btn.setVisibility(View.GONE);
                            statusView.setCompoundDrawables(null, null, null, null);
                            statusView.setText("发单人已指派其他人");
                        }
                        break;
                    // Statuses 7, 8 and 9 all show the end time on the status line, each with its
                    // own prompt on the button.
                    case 7:
                        itemStatus.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.VISIBLE);
                        tv_btn.setText("您已确认完成订单,等待对方确定");
                        statusView.setText(consult.end_time_zh);
                        break;
                    case 8:
                        itemStatus.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.VISIBLE);
                        tv_btn.setText("对方申请退款,等待您确定");
                        statusView.setText(consult.end_time_zh);
                        break;
                    case 9:
                        itemStatus.setVisibility(View.VISIBLE);
                        tv_btn.setVisibility(View.VISIBLE);
                        statusView.setText(consult.end_time_zh);
                        // is_done chooses which side disputed the order: true means the author
                        // refused completion, and false means this user refused the refund.
                        if (consult.is_done) {
                            tv_btn.setText("对方不同意完成订单,客服介入处理中");
                        } else {
                            tv_btn.setText("我不同意退款,客服介入处理中");
                        }
                        break;
                }
            } else {
                itemStatus.setVisibility(View.VISIBLE);
                tv_btn.setVisibility(View.GONE);
                statusView.setCompoundDrawables(null, null, null, null);
                statusView.setText("发单人已指派其他人");
            }

            // The button's action follows the status: 2, 7 and 8 open the order details; 3 and 4
            // open the chat only for the selected user, and 4 also needs a login; 9 opens the
            // support chat. Any other status does nothing on tap.
            tv_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (Integer.parseInt(consult.status)) {
                        case 2:
                            startActivity(new Intent(context, ConsultDetailsActivity.class).putExtra("cid", consult.cid));
                            break;
                        case 3:
                            if (consult.isselect_me)
                                sendConsultMessage(consult);
                            break;
                        case 4:
                            if (app.isLogin())
                                if (consult.isselect_me)
                                    sendConsultMessage(consult);
                            break;
                        case 7:
                        case 8:
                            startActivity(new Intent(context, ConsultDetailsActivity.class).putExtra("cid", consult.cid));
                            break;
                        case 9:
                            if (app.isLogin()) {
                                // Opens a private chat with the order's kefu_id, then after 1000
                                // ms sends message 2000 with the order as JSON to handler, which
                                // broadcasts it.
                                RongIM.getInstance().startPrivateChat(context, consult.kefu_id, "云桥客服");
                                Message msg = Message.obtain();
                                msg.obj = JsonUtils.toJson(consult);
                                msg.what = 2000;
                                handler.sendMessageDelayed(msg, 1000L);
                            }
                            break;
                    }
                }
            });
            // The selected user's avatar block is shown only when that user has an avatar URL;
            // otherwise it is hidden.
            if (!TextUtils.isEmpty(consult.selected_user.avatar_img)) {
                selectView.setVisibility(View.VISIBLE);
                app.getImageLoader().displayImage(consult.selected_user.avatar_img, select);
            } else {
                selectView.setVisibility(View.GONE);
            }

            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserInfo(consult.selected_user.uid);
                }
            });

            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserInfo(consult.uid);
                }
            });

            // Fields shared by every status: author, province, avatar, category, post time,
            // content and fee.
            nameView.setText(consult.author);
            proviceView.setText(consult.province);
            app.getImageLoader().displayImage(consult.avatar_img, header);
            typeView.setText("类别：" + consult.type_name);
            timerView.setText(consult.dateline_zh);
            contentView.setText(consult.content);
            moneyView.setText("酬金：" + consult.advisory_fee + "元");
            allView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, ConsultDetailsActivity.class).putExtra("cid", consult.cid));
                }
            });
            // A view holds one click listener, so this one replaces the listener set on selectView
            // above; tapping the block opens SpaceActivity for the order author's uid.
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, SpaceActivity.class).putExtra("uid", consult.uid));
                }
            });

            // Tapping the selected user's avatar itself still opens that user's info.
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserInfo(consult.selected_user.uid);
                }
            });

            return convertView;
        }

    }


    /**
     * Opens a private chat with the order's author. The first time for a given cid and author uid,
     * it first sends a text message carrying the order summary, and JSON of that summary goes in
     * the message extra.
     */
    private void sendConsultMessage(final ConsultBean consult) {
        final SendConsultBean sendConsultBean = new SendConsultBean();
        // The summary keeps at most 16 characters of the content: 20 characters become the first
        // 16, while exactly 16 or fewer are kept whole.
        if (consult.content.length() >= 16) {
            sendConsultBean.content = consult.content.substring(0, 16);
        } else {
            sendConsultBean.content = consult.content;
        }
        sendConsultBean.status = consult.status;
        sendConsultBean.cid = consult.cid;
        // The current user's uid comes from the app settings and is an empty string if none is
        // stored.
        sendConsultBean.uid = App.getInstance().getSetting().getString("uid", "");
        // The order summary is sent only the first time a chat is opened for this order and user
        boolean isSend = app.getSetting().getBoolean(consult.cid + ":" + consult.uid, true);

        // The settings flag defaults to true, so the summary is sent until a successful send
        // stores false under the key cid:uid.
        if (isSend) {
            TextMessage myTextMessage = new TextMessage("来自订单号:" + consult.cid + " " + sendConsultBean.content);
            myTextMessage.setExtra(JsonUtils.toJson(sendConsultBean));
            final io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(consult.uid,
                    Conversation.ConversationType.PRIVATE, myTextMessage);
            // Message.obtain's result is checked before sending; when it is null, nothing is sent
            // and no chat opens.
            if (message != null) {
                RongIM.getInstance().sendMessage(message, null, null,
                        new IRongCallback.ISendMessageCallback() {

                            @Override
                            public void onAttached(io.rong.imlib.model.Message message) {
                            }

                            @Override
                            public void onSuccess(io.rong.imlib.model.Message message) {
                                // After a successful send, the message is removed from the local
                                // store by its id. The chat is then opened, and message 2000 is
                                // posted after 500 ms. The flag is set to false so later calls go
                                // straight to the chat.
                                int[] ids = new int[1];
                                ids[0] = message.getMessageId();
                                RongIM.getInstance().getRongIMClient().deleteMessages(ids);
                                RongIM.getInstance().startPrivateChat(context, consult.uid, consult.author);
                                Message msg = Message.obtain();
                                msg.obj = JsonUtils.toJson(consult);
                                msg.what = 2000;
                                handler.sendMessageDelayed(msg, 500L);
                                app.getSetting().edit().putBoolean(consult.cid + ":" + consult.uid, false).commit();
                            }

                            // On a send error nothing happens: the chat does not open and the flag
                            // stays true, so the next tap tries to send the summary again.
                            @Override
                            public void onError(io.rong.imlib.model.Message message,
                                                RongIMClient.ErrorCode errorCode) {

                            }
                        });
            }
        } else {
            // The summary was already sent for this order and author, so only the chat is opened,
            // followed by the same delayed broadcast.
            RongIM.getInstance().startPrivateChat(context, consult.uid, consult.author);
            Message msg = Message.obtain();
            msg.obj = JsonUtils.toJson(consult);
            msg.what = 2000;
            handler.sendMessageDelayed(msg, 500L);
        }

    }

    /**
     * Created along with the activity, so messages are handled on the thread that built it. Code
     * 2000 carries an order as JSON and turns it into a showDetails broadcast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2000:
                    Intent intent = new Intent();
                    intent.setAction("showDetails");
                    // The JSON is parsed back into a ConsultBean and cast to Serializable for the
                    // extra, so ConsultBean must implement Serializable or the cast throws.
                    intent.putExtra("showDetails", (Serializable) JsonUtils.fromJson(msg.obj.toString(), ConsultBean.class));
                    sendBroadcast(intent);
                    break;
            }
        }
    };

    /**
     * xUtils binds this to the back icon, which closes the screen.
     */
    @Event(R.id.iv_back)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

}

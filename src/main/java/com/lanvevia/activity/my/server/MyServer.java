/*
 * Shows the user's own service items in a list where each can be switched on or off, deleted,
 * edited or opened as a web page. initData fetches a JSON array from serving/slist, parses each
 * element into an SInfoBean in serverList, binds the list through ServerAdapter and counts enabled
 * items into openCount. Row switches and the delete button post to serving/soper with the item's
 * sid and a type of 1, 0 or -1. Only their success callbacks change a bean, openCount or the count
 * label. Edits go to EditServer with request code 6, and onActivityResult puts the returned bean
 * back at the same position.
 */
package com.lanvevia.activity.my.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.DarenApplyBean;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class MyServer extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.tv_server_number)
    TextView serverNumberView;

    @ViewInject(R.id.lv)
    ListView listView;

    /**
     * Created on the first successful load and reused afterwards, when only notifyDataSetChanged
     * is needed.
     */
    ServerAdapter adapter;

    /**
     * Shared by the activity and ServerAdapter, which reads each row from it by position, so any
     * change to its order or contents changes what the rows show.
     */
    List<DarenApplyBean.SInfoBean> serverList = new ArrayList<>();

    /**
     * Number of items whose status is true; it is checked against the limit of 3 before an enable
     * request and adjusted only in success callbacks.
     */
    private int openCount = 0;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.my_server);
    }

    @Override
    protected void initEvent() {

    }

    //加载我提供的所有服务列表
    @Override
    protected void initData() {
        super.initData();
        titleView.setText("我提供的服务");
        registerView.setVisibility(View.INVISIBLE);
        RequestParams requestParams = new RequestParams(ApiUrls.getUrl("serving/slist"));
        sendRequest(requestParams, new HttpCallback(context) {
            @Override
            public void success(String results) {
                // Cleared first so a repeated load does not append the same items twice.
                serverList.clear();
                try {
                    JSONArray jsonArray = new JSONArray(results);
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        // Each array element is taken as JSON object text and parsed on its own;
                        // an array of two objects yields two beans in response order.
                        String result = jsonArray.getString(i);
                        DarenApplyBean.SInfoBean bean = JsonUtils.fromJson(result, DarenApplyBean.SInfoBean.class);
                        serverList.add(bean);
                    }
                    // The adapter holds serverList itself, so after the first load a notify is
                    // enough to redraw the new contents.
                    if (adapter == null) {
                        adapter = new ServerAdapter(context, serverList);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Adds one per enabled item, e.g. statuses true, false, true raise openCount
                    // by 2.
                    int size2 = serverList.size();
                    for (int j = 0; j < size2; j++) {
                        if (serverList.get(j).isStatus()) {
                            openCount++;
                        }
                    }
                    updateCountText();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateCountText() {
        // Called after every change to openCount so the label matches it; the 3 in the text is the
        // same limit checked in the switch listener.
        serverNumberView.setText("您最多能够开启3个服务项目," + "当前已开启" + openCount + "个");
    }

    @Event(value = R.id.iv_back)
    public void onClick(View v) {
        // Only iv_back is registered in @Event, so the default branch does nothing.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }


    private class ServerAdapter extends BaseListAdapter<DarenApplyBean.SInfoBean> {

        public ServerAdapter(Context context, List<DarenApplyBean.SInfoBean> beanList) {
            super(context, beanList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and binds its listeners to this position's bean, so no
            // state from another row carries over.
            convertView = View.inflate(MyServer.this.context, R.layout.item_my_server, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_server_bg);
            TextView title_tv = (TextView) convertView.findViewById(R.id.tv_server_title);
            TextView number_tv = (TextView) convertView.findViewById(R.id.tv_server_number);
            TextView content_tv = (TextView) convertView.findViewById(R.id.tv_content);
            TextView money_tv = (TextView) convertView.findViewById(R.id.tv_money);
            final SwitchCompat select = (SwitchCompat) convertView.findViewById(R.id.select);
            final TextView delete_tv = (TextView) convertView.findViewById(R.id.tv_delete);
            final TextView edit_tv = (TextView) convertView.findViewById(R.id.tv_edit);

            // Captured by every listener below together with position, so later clicks act on the
            // item this row was built for.
            final DarenApplyBean.SInfoBean server = serverList.get(position);
            app.getImageLoader().displayImage(server.getCover(), imageView);
            title_tv.setText(server.getTitle());
            number_tv.setText(server.getPost_num() + " 人下单");
            content_tv.setText(server.getPreview());
            money_tv.setText("￥" + server.getPrice() + "/单");
            // Set before the listener is attached, so showing the stored state sends no request.
            select.setChecked(server.isStatus());

            select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The branch follows the bean's stored status, not isChecked. The stored
                    // status only changes after the server confirms success. When the switch
                    // already matches the stored status, there is nothing to send.
                    if (isChecked == server.isStatus()) {
                        return;
                    }
                    // A stored status of true means the user switched the item off, which is sent
                    // as type 0.
                    if (server.isStatus()) {
                        RequestParams requestParams = new RequestParams(ApiUrls.getUrl("serving/soper"));
                        requestParams.addBodyParameter("sid", server.getId());
                        requestParams.addBodyParameter("type", "0");
                        sendRequest(requestParams, new HttpCallback(MyServer.this.context) {
                            @Override
                            public void success(String results) {
                                // On success the stored status follows the switch, and the count
                                // drops by one.
                                serverList.get(position).setStatus(false);
                                MyServer.this.app.toast("停用服务成功");
                                --openCount;
                                updateCountText();
                            }
                        });
                    } else {
                        // At the limit, e.g. openCount already 3, the switch is pushed back to
                        // off. That call fires this listener again with isChecked false, which
                        // equals the stored status and so returns early.
                        if (openCount < 3) {
                            RequestParams requestParams = new RequestParams(ApiUrls.getUrl("serving/soper"));
                            requestParams.addBodyParameter("sid", server.getId());
                            requestParams.addBodyParameter("type", "1");
                            sendRequest(requestParams, new HttpCallback(MyServer.this.context) {
                                @Override
                                public void success(String results) {
                                    serverList.get(position).setStatus(true);
                                    MyServer.this.app.toast("开启服务成功");
                                    ++openCount;
                                    updateCountText();
                                }
                            });
                        } else {
                            // 已达到开启上限,撤回开关状态
                            select.setChecked(false);
                            MyServer.this.app.toast("您已经超过开启服务限制");
                        }
                    }
                }
            });

            // Deleting needs confirmation in a dialog; cancelling or dismissing it does nothing.
            delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showDialog(MyServer.this.context, "提示", "您确定要删除(" + server.getTitle() + ")该服务吗?", "取消", "确定", new DialogUtils.DialogListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            RequestParams requestParams = new RequestParams(ApiUrls.getUrl("serving/soper"));
                            requestParams.addBodyParameter("sid", server.getId());
                            // Same endpoint and sid as switching, with type -1 to delete the item.
                            requestParams.addBodyParameter("type", "-1");
                            sendRequest(requestParams, new HttpCallback(MyServer.this.context) {
                                @Override
                                public void success(String results) {
                                    // The row is removed only after the server confirms.
                                    list.remove(position);
                                    adapter.notifyDataSetChanged();
                                    MyServer.this.app.toast("删除成功");
                                    // The captured bean is still readable after its removal, and
                                    // the count drops only if the deleted item was enabled.
                                    if (server.isStatus()) {
                                        --openCount;
                                        updateCountText();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                }
            });

            edit_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the bean as "serverInfo" with its position; the request code 6 is the
                    // one onActivityResult handles.
                    Intent intent = new Intent(MyServer.this.context, EditServer.class);
                    intent.putExtra("serverInfo", server);
                    intent.putExtra("position", position);
                    startActivityForResult(intent, 6);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image and the preview text both open the same page, built from WEB_URL
                    // with the item id, the stored token (empty if none) and the is_me and view
                    // flags.
                    startActivity(new Intent(MyServer.this.context, WebActivity.class)
                            .putExtra("webUrl", ApiUrls.WEB_URL + "find/sdeal?id=" + server.getId() + "&token=" + app.getSetting().getString("token", "") + "&is_me=true&view=true"));
                }
            });
            content_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MyServer.this.context, WebActivity.class)
                            .putExtra("webUrl", ApiUrls.WEB_URL + "find/sdeal?id=" + server.getId() + "&token=" + app.getSetting().getString("token", "") + "&is_me=true&view=true"));
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return is handled, and its data is expected to carry "position" and
        // "serverBean".
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6:
                    int position = data.getIntExtra("position", -1);
                    DarenApplyBean.SInfoBean serverBean = (DarenApplyBean.SInfoBean) data.getSerializableExtra("serverBean");
                    // A position of -1 means the extra was absent. Removing and re-adding at the
                    // same index replaces the item without changing the list order.
                    if (position != -1 && serverBean != null) {
                        serverList.remove(position);
                        serverList.add(position, serverBean);
                        adapter.notifyDataSetChanged();
                        app.toast("修改成功");
                    }
                    break;

                default:
                    break;
            }
        }
    }
}

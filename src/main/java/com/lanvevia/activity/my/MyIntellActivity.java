/*
 * Shows the signed-in user's knowledge posts in two tabs, "published" and "collected", as a paged
 * pull-to-refresh list. A tab change in the RadioGroup posts message 100 or 200 to the handler.
 * The handler sets `type`, restyles the tabs, shows the loading overlay and reloads page one
 * through `loadIntells`. That method shares `page`, `intells` and `adapter` with the scroll,
 * refresh, delete and row-button handlers, which all read or change the same list. Publishing
 * opens another screen with request code 800, and its return triggers a full reload.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.find.IntellDetailsActivity;
import com.lanvevia.activity.publish.PublishIntellActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.IntellBean;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的知识
 */

public class MyIntellActivity extends BaseActivity {

    @ViewInject(R.id.rg_my_intell)
    RadioGroup tabGroup;

    @ViewInject(R.id.rb_my_intell_publish)
    RadioButton publishButton;
    @ViewInject(R.id.rb_my_intell_shoucang)
    RadioButton collectButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.iv_load_image)
    ImageView loadImageView;
    @ViewInject(R.id.rl_content)
    RelativeLayout contentLayout;
    @ViewInject(R.id.iv_info_null)
    ImageView infoNullView;

    /**
     * Number of the last page requested; it is 0 before the first request, because `loadIntells`
     * pre-increments it before sending.
     */
    private int page = 0;
    /**
     * Backing list for the adapter rows. It is shared by the adapter, the click and long-press
     * handlers and `loadIntells`, so every handler indexes into this one list.
     */
    List<IntellBean> intells = new ArrayList<>();
    @ViewInject(R.id.lv_intell)
    PullToRefreshListView listView;
    /**
     * Selects which list is requested (`is_issue` 1 or 0) and how each row is drawn. It changes
     * only in the handler.
     */
    private int type = 1;// 1、我发布的；2、我收藏的

    private IntellAdapter adapter;

    /**
     * Tab changes arrive here as messages 100 and 200 rather than being handled inline. Each case
     * sets `type` before `loadIntells(true)`, because the request and the rows both read `type`.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 100:// 我发布的
                    switchTab(publishButton, collectButton);
                    type = 1;
                    // The selected tab takes the `chunbai` colour and the other a fixed grey,
                    // 0xff666666.
                    publishButton.setTextColor(MyIntellActivity.this.getResources().getColor(R.color.chunbai));
                    collectButton.setTextColor(0xff666666);
                    // Shows the loading overlay; the success callback in `loadIntells` hides it
                    // again.
                    contentLayout.setVisibility(View.VISIBLE);
                    startAnimation(loadImageView);
                    loadIntells(true);
                    break;

                case 200:// 我收藏的
                    switchTab(collectButton, publishButton);
                    type = 2;
                    collectButton.setTextColor(MyIntellActivity.this.getResources().getColor(R.color.chunbai));
                    publishButton.setTextColor(0xff666666);
                    contentLayout.setVisibility(View.VISIBLE);
                    startAnimation(loadImageView);
                    loadIntells(true);
                    break;
            }
        }
    };

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.my_intell);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("我的分享");
        registerView.setText("发布");
        ((ListView) listView.getRefreshableView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                boolean flag = false;

                // Deletion is offered only on the published tab and only for entries whose
                // `is_access` is not "1". Entries that have already been included cannot be
                // removed here.
                if (type == 1) {
                    if (!intells.get(position - 1).is_access.equals("1")) {
                        DialogUtils.showDialog(context, "您真的要删除《" + intells.get(position - 1).subject + "》未收录知识吗", "", "否", "是", new DialogUtils.DialogListener() {

                            @Override
                            public void onDismiss() {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                RequestParams rqParams = new RequestParams(ApiUrls.getUrl("boutique/del"));
                                rqParams.addBodyParameter("id", intells.get(position - 1).id);
                                List<String> params = new ArrayList<String>();
                                params.add("id=" + intells.get(position - 1).id);
                                // On success the row is dropped locally and a fresh adapter is
                                // attached, without refetching the page.
                                sendRequest(rqParams, params, new HttpCallback(context) {
                                    @Override
                                    public void success(String json) {
                                        intells.remove(position - 1);
                                        adapter = new IntellAdapter(context, intells);
                                        listView.setAdapter(adapter);
                                    }
                                });
                            }
                        });
                    }
                    // Returning true on the published tab consumes the long press, even when no
                    // dialog was shown. On the collected tab it returns false.
                    flag = true;
                }
                return flag;
            }
        });

        listView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_my_intell_publish:
                        handler.sendEmptyMessage(100);
                        break;

                    case R.id.rb_my_intell_shoucang:
                        handler.sendEmptyMessage(200);
                        break;
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the bean itself plus a detail URL built from the stored token and the
                // entry id.
                Intent intent = new Intent(context, IntellDetailsActivity.class);
                intent.putExtra("intellBean", intells.get(position - 1));
                intent.putExtra("webUrl", ApiUrls.BASE_URL+"/boutique/view?token=" + app.getSetting().getString("token","") + "&id=" + intells.get(position - 1).id);
                startActivity(intent);
            }
        });

        // Reaching the last visible row asks for the next page. `loadIntells(false)` keeps the
        // existing rows and appends to them.
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadIntells(false);
            }
        });

        // Pulling down restarts from page one and clears the list.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadIntells(true);
            }
        });

        // Checking the publish button fires the listener registered above, which sends message
        // 100. That gives the first load, so this line must stay after
        // `setOnCheckedChangeListener`.
        publishButton.setChecked(true);
    }

    @Override
    protected void initData() {
    }

    /**
     * Requests one page of the current tab and appends its entries to `intells`. With `refresh`
     * true it first resets paging and the adapter, so the next success builds a new adapter.
     */
    private void loadIntells(final boolean refresh) {

        if (refresh) {
            page = 0;
            intells.clear();
            // The old adapter is notified after the clear so its view stops showing removed rows.
            // It is then set to null so the success path creates and attaches a new one.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            adapter = null;
        }

        RequestParams rqParams = new RequestParams(ApiUrls.getUrl("Member/myShare"));
        rqParams.addBodyParameter("token", app.getSetting().getString("token", ""));

        // `params` mirrors each body parameter as a "key=value" string for `sendRequest`.
        List<String> params = new ArrayList<>();
        if (type == 1) {
            // The published tab sends `is_issue`=1 and the collected tab sends 0.
            rqParams.addBodyParameter("is_issue", 1 + "");
            params.add("is_issue=1");
        } else if (type == 2) {
            rqParams.addBodyParameter("is_issue", 0 + "");
            params.add("is_issue=0");
        }
        // The page is incremented before sending. After a refresh the request carries page=1, and
        // each later scroll call asks for 2, 3 and so on.
        rqParams.addBodyParameter("page", "" + (++page));
        params.add("page=" + page);
        sendRequest(rqParams, params, new HttpCallback(context, false, true) {
            @Override
            public void success(String json) {
                try {
                    // The response body is parsed as a JSON array of entries, and each element
                    // becomes one IntellBean.
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        intells.add(JsonUtils.fromJson(jsonArray.getString(i), IntellBean.class));
                    }
                    if (adapter == null) {
                        adapter = new IntellAdapter(context, intells);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // The empty-state image appears only when the first page comes back empty. An
                    // empty later page, for example page 3, hides it, because rows from earlier
                    // pages are still on screen.
                    if (page == 1 && jsonArray.length() == 0) {
                        infoNullView.setVisibility(View.VISIBLE);
                    } else {
                        infoNullView.setVisibility(View.GONE);
                    }

                    // The empty-state picture is chosen only on a refresh, which is the only time
                    // `type` can have changed.
                    if (refresh) {
                        switch (type) {
                            case 1:
                                infoNullView.setImageResource(R.drawable.intell_null);
                                break;
                            case 2:
                                infoNullView.setImageResource(R.drawable.info_null);
                                break;
                        }
                    }

                    // If parsing throws, this is skipped and the pull-to-refresh indicator is not
                    // completed. The overlay below is still hidden either way.
                    listView.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                contentLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Draws one row per entry of the outer `intells` list. The row layout depends on the current
     * `type`.
     */
    private class IntellAdapter extends BaseListAdapter<IntellBean> {

        public IntellAdapter(Context context, List<IntellBean> data) {
            super(context, data);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused. The child views are still looked up on every call,
            // and every field is reset, so old row state does not leak in.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_my_intell, null);
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.tv_title);
            TextView contentText = (TextView) convertView.findViewById(R.id.tv_content);
            TextView heatText = (TextView) convertView.findViewById(R.id.tv_heat_zan);
            CircleImageView headerImage = (CircleImageView) convertView.findViewById(R.id.iv_header);
            TextView timerText = (TextView) convertView.findViewById(R.id.tv_timer);
            final ImageView castImage = (ImageView) convertView.findViewById(R.id.iv_cast);

            final IntellBean bean = intells.get(position);

            titleText.setText(bean.subject);
            contentText.setText(bean.summary);
            // Published rows show a submit button and a view/like counter. Collected rows show the
            // author's avatar and no counter.
            switch (type) {
                case 1:
                    castImage.setVisibility(View.VISIBLE);
                    headerImage.setVisibility(View.GONE);
                    // The icon reflects the entry's stage. `is_access` "1" means included,
                    // `status` "1" means already submitted, and anything else means it can be
                    // submitted.
                    if (bean.is_access.equals("1")) {
                        castImage.setImageResource(R.drawable.icon_button_castfinish);
                    } else if ("1".equals(bean.status)) {
                        castImage.setImageResource(R.drawable.icon_button_casting);
                    } else {
                        castImage.setImageResource(R.drawable.icon_button_cast);
                    }
                    heatText.setText("热度 " + bean.viewnum + "　　　" + "赞 " + bean.goodnum);
                    castImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<String> params = new ArrayList<String>();
                            // A submission is sent only when `status` is "0" and `is_access` is
                            // "0" or "-1". Both branches make the same request.
                            if ("0".equals(bean.status) && bean.is_access.equals("0")) {// 投稿
                                RequestParams rqParams = new RequestParams(ApiUrls.getUrl("boutique/apply_bou"));
                                rqParams.addBodyParameter("id", bean.id);
                                params.add("id=" + bean.id);
                                sendRequest(rqParams, params, new HttpCallback(context) {
                                    @Override
                                    public void success(String json) {
                                        app.toast("操作成功");
                                        // Marking the local bean as submitted and notifying
                                        // redraws the icon as "casting" without reloading the
                                        // page.
                                        intells.get(position).status = "1";
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } else if ("0".equals(bean.status) && bean.is_access.equals("-1")) {
                                RequestParams rqParams = new RequestParams(ApiUrls.getUrl("boutique/apply_bou"));
                                rqParams.addBodyParameter("id", bean.id);
                                params.add("id=" + bean.id);
                                sendRequest(rqParams, params, new HttpCallback(context) {
                                    @Override
                                    public void success(String json) {
                                        app.toast("操作成功");
                                        intells.get(position).status = "1";
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } else if ("1".equals(bean.is_access)) {
                                app.toast("已经收录");
                            } else {
                                app.toast("已经投稿");
                            }
                        }
                    });
                    break;
                case 2:
                    castImage.setVisibility(View.GONE);
                    heatText.setText("");
                    headerImage.setVisibility(View.VISIBLE);
                    // The avatar is loaded through the app's image loader. Tapping it opens that
                    // user's profile by `uid`.
                    app.getImageLoader().displayImage(bean.avatar_img, headerImage);
                    headerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUserInfo(bean.uid);
                        }
                    });
                    break;
            }
            timerText.setText(bean.dateline);

            return convertView;
        }
    }

    /**
     * Any return from the publish screen (request code 800) reloads the current tab from page one,
     * whatever the result code is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 800) {
            loadIntells(true);
        }
    }

    @Event({R.id.iv_back, R.id.tv_register, R.id.iv_info_null})
    public void onClick(View v) {
        switch (v.getId()) {
            // The empty-state image doubles as a publish button, but only on the published tab.
            case R.id.iv_info_null:
                if (type ==1){
                    startActivityForResult(new Intent(context, PublishIntellActivity.class),800);
                }
                break;
            case R.id.iv_back:
                finish();
                break;

            // The title-bar action opens the publish screen on either tab, using the same request
            // code as the empty-state image.
            case R.id.tv_register:
                startActivityForResult(new Intent(context, PublishIntellActivity.class),800);
                break;
        }
    }

    /** 选中 checked,取消 other */
    private void switchTab(RadioButton checked, RadioButton other) {
        // This is called from the handler after the group has already changed the check. Setting
        // the already checked button again does not change its state.
        checked.setChecked(true);
        other.setChecked(false);
    }
}

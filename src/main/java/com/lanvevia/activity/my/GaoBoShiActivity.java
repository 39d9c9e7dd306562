/*
 * Shows the user's consultation list as a paged, pull-to-refresh list. loadList requests one page
 * from the gaoboshi/gList endpoint, parses the returned JSON array into GaoBoShiBean objects and
 * appends them to beans. The first successful load creates the adapter over beans, and later loads
 * only notify it. A refresh resets the page counter and clears beans before requesting, while
 * load-more keeps both and asks for the next page. Tapping a row opens the details screen for that
 * bean's id, and each row also links to the author's profile and to a private chat.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.my.gaoboshi.GaoBoShiDetailsActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.GaoBoShiBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.DrawableCenterTextView;
import com.lanvevia.widght.xList.XListView;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的高博士咨询列表
 */
public class GaoBoShiActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.lv)
    XListView listView;
    GaoBoShiAdapter adapter;

    /**
     * Rows in the order their pages arrived; only a refresh empties it.
     */
    private List<GaoBoShiBean> beans = new ArrayList<>();
    /**
     * Number of the last page requested; it starts at 0 and loadList raises it before each
     * request, so the first request asks for page 1.
     */
    private int page = 0;


    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.gaoboshi);
    }

    @Override
    protected void initViews() {
        titleView.setText("我的高博士咨询");
        registerView.setVisibility(View.INVISIBLE);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                loadList(true);
                listView.stopLoading();
            }

            @Override
            public void onLoadMore() {
                loadList(false);
                listView.stopLoading();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is reduced by one to index beans, so row 1 maps to
                // beans.get(0) and list position 0 has no bean.
                startActivity(new Intent(context, GaoBoShiDetailsActivity.class).putExtra("gid",beans.get(position -1).id));
            }
        });
        loadList(true);
    }

    @Override
    protected void initData() {

    }

    /**
     * refresh true restarts from page 1 and discards rows; false fetches the page after the last
     * one requested.
     */
    private void loadList(final boolean refresh) {
        if (refresh) {
            page = 0;
            beans.clear();
            // Notifying right after clearing stops the list from drawing rows that are gone from
            // beans while the request is pending; on the very first load there is no adapter yet.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("gaoboshi/gList"));
        // Pre-increment: after a refresh page goes from 0 to 1, and each load-more then sends 2, 3
        // and so on.
        params.addBodyParameter("page", "" + (++page));
        sendRequest(params, new HttpCallback(context, false, !refresh) {
            @Override
            public void success(String json) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        // Each element is re-read as a string and mapped to a bean; a malformed
                        // element throws JSONException, which ends parsing but keeps the beans
                        // already added.
                        GaoBoShiBean bean = JsonUtils.fromJson(jsonArray.getString(i), GaoBoShiBean.class);
                        beans.add(bean);
                    }
                    // The adapter is created only once, on the first successful load, and is then
                    // reused.
                    if (adapter == null) {
                        adapter = new GaoBoShiAdapter(context, beans);
                        listView.setAdapter(adapter);

                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether parsing succeeded or failed, so the list's loading state is
                    // reset either way.
                    listView.stopLoading();

                }
            }

            @Override
            public void error(String errormsg) {
                super.error(errormsg);
                // On failure the rows already shown stay in place; only a toast asks the user to
                // refresh.
                app.toast("加载失败请刷新重试");
            }
        });
    }

    @Event(R.id.iv_back)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Binds one bean per row, looking up the child views on every call and attaching fresh
     * listeners so each captures the current row's bean.
     */
    private class GaoBoShiAdapter extends BaseListAdapter<GaoBoShiBean> {
        public GaoBoShiAdapter(Context context, List<GaoBoShiBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(GaoBoShiActivity.this.context, R.layout.item_gaoboshi, null);
            }
            CircleImageView civHeader = (CircleImageView) convertView.findViewById(R.id.civ_header);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            TextView tvProfession = (TextView) convertView.findViewById(R.id.tv_profession);
            TextView tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            TextView tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            DrawableCenterTextView ctvPrivateMessage = (DrawableCenterTextView) convertView.findViewById(R.id.ctv_private_message);
            final GaoBoShiBean bean = list.get(position);
            app.getImageLoader().displayImage(bean.avatar_img, civHeader);
            tvName.setText(bean.username);
            tvProfession.setText(bean.profession);
            tvTime.setText(bean.add_time);
            tvContent.setText(bean.content);
            civHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUserInfo(bean.uid);

                }
            });
            ctvPrivateMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a RongIM private chat with the row's author, using uid as the target
                    // and username as the title.
                    RongIM.getInstance().startPrivateChat(GaoBoShiActivity.this.context, bean.uid, bean.username);
                }
            });
            return convertView;
        }
    }
}

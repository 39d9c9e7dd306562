/*
 * Shows a paged list of consult entries from the "consult/clist" endpoint, filtered either by a
 * search keyword or by a type taken from the launching intent. initViews reads the extras, sets
 * the title, wires the pull-to-refresh, last-item and row-click listeners, then starts the first
 * load. loadConsults and the adapter share the consults list and the page counter: a refresh
 * clears the list and starts again at page 1, and reaching the last row appends the next page. The
 * inner adapter binds each bean into a recycled row and sends taps on row parts to
 * openConsultDetail, which picks a detail screen based on whether the entry belongs to the current
 * user.
 */
package com.lanvevia.activity.consult;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ConsultBean;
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

public class ConsultSearchResultActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.lv)
    PullToRefreshListView listView;
    @ViewInject(R.id.iv_search_null)
    ImageView emptyView;
    /**
     * Search keyword from the intent. When it is non-empty it takes precedence over type, both for
     * the title and for the request parameters.
     */
    String keyword;
    String type;
    String typeName;
    public ConsultListAdapter adapter;
    /**
     * The same list instance is handed to every adapter created here, so new pages appear by
     * adding to this list and notifying. A refresh clears it in place.
     */
    public List<ConsultBean> consults = new ArrayList<>();
    /**
     * Number of the last page requested. It is pre-incremented before each request, so after a
     * reset to 0 the first request sends page 1.
     */
    private int page = 0;
    @Override
    protected void initLayout(Bundle bundle) {
        setContentView(R.layout.consult_search_result);
    }

    @Override
    protected void initViews() {
        super.initViews();
        registerView.setVisibility(View.INVISIBLE);
        keyword = getIntent().getStringExtra("search");
        type = getIntent().getStringExtra("type");
        typeName = getIntent().getStringExtra("typeName");
        if (!TextUtils.isEmpty(keyword))
            titleView.setText("搜索结果");
        else {
            titleView.setText("悬赏-"+typeName);
        }
        // Each time the last row scrolls into view, the next page is requested and appended
        // without clearing.
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadConsults(false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list puts its header at position 0, so data rows are offset
                // by one. Tapping the first entry gives position 1, which maps to consults index
                // 0.
                openConsultDetail(consults.get(position - 1), position - 1);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The current date and time, abbreviated, becomes the "last updated" label shown
                // in the pull header.
                String label = DateUtils.formatDateTime(activity, System
                        .currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // A refresh is only attempted when the network check passes. Otherwise the refresh
                // is completed at once so the spinner does not stay on screen.
                if (app.checkNetworkInfo()) {
                    loadConsults(true);
                } else {
                    app.toast("请检查网络链接");
                    listView.onRefreshComplete();
                }
            }
        });

        // The initial load runs as a refresh, which resets the page counter and requests page 1.
        loadConsults(true);
    }

    @Override
    protected void initData() {
    }

    /**
     * Both the empty-result image and the back arrow simply close the screen.
     */
    @Event({R.id.iv_search_null, R.id.iv_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_search_null:
                finish();
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Entries owned by the current user open the owner's detail screen, identified only by cid.
     * Other entries pass the whole bean as a serializable extra. Both screens are started with
     * request code 1.
     */
    private void openConsultDetail(ConsultBean consultbean, int position) {
        if (consultbean.is_me) {
            Intent intent = new Intent(activity, MyConsultDetailsActivity.class);
            intent.putExtra("cid", consultbean.cid);
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(activity, ConsultDetailsActivity.class);
            intent.putExtra("consultBean", consultbean);
            startActivityForResult(intent, 1);
        }

    }

    private void loadConsults(final boolean refresh) {
        if (refresh) {
            // The adapter is notified right after clearing so that it stops reporting rows the
            // shared list no longer holds while the new request is pending.
            consults.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            page = 0;
        }
        final RequestParams params = new RequestParams(ApiUrls.getUrl("consult/clist"));
        // Pre-increment: after a refresh page goes from 0 to 1 and "1" is sent. Later appends send
        // 2, 3, and so on.
        params.addBodyParameter("page", "" + ++page);
        if (!TextUtils.isEmpty(keyword))
            params.addBodyParameter("keyword", keyword);
        else {
            params.addBodyParameter("type", type);
        }
        sendRequest(params, new HttpCallback(activity, false, !refresh) {
            @Override
            public void success(String result) {
                try {
                    JSONArray arr = new JSONArray(result);
                    int len = arr.length();
                    for (int i = 0; i < len; i++) {
                        // Each array element is turned back into JSON text and parsed into its own
                        // bean, then appended in server order.
                        ConsultBean article = JsonUtils.fromJson(arr.get(i).toString(), ConsultBean.class);
                        consults.add(article);
                    }
                    // The empty image appears only when the first page comes back empty. If a
                    // later page, for example page 3, returns [], the image is hidden and the rows
                    // already loaded stay.
                    if (page == 1 && arr.length() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // On refresh a fresh adapter is set over the same list. On append the existing
                    // adapter is only notified, unless none has been created yet.
                    if (refresh) {
                        adapter = new ConsultListAdapter(activity, consults);
                        listView.setAdapter(adapter);
                    } else if (adapter == null) {
                        adapter = new ConsultListAdapter(activity, consults);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Ends the loading indicator for both pull-to-refresh and append loads.
                    listView.onRefreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String error) {
                app.toast("请稍后重试");
                // On failure the user is told to retry later, and the indicator is stopped so the
                // list can be pulled again.
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Adapter over the activity's shared consult list. Each row uses the item_one layout with its
     * views cached in a ViewHolder.
     */
    public class ConsultListAdapter extends BaseListAdapter<ConsultBean> {

        public ConsultListAdapter(Context context, List<ConsultBean> datas) {
            super(context, datas);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled view is reused only when it is a RelativeLayout carrying a holder in its
            // tag. Otherwise the row is inflated and its views are looked up once.
            if (convertView != null && convertView instanceof RelativeLayout) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_one, null);
                holder.headerLayout = (RelativeLayout) convertView.findViewById(R.id.rl_header);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.civ_header);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nikename);
                holder.authIcon = (ImageView) convertView.findViewById(R.id.iv_shiming);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                holder.hotView = (TextView) convertView.findViewById(R.id.tv_hot);
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
                holder.professionView = (TextView) convertView.findViewById(R.id.tv_text_voice_profession);
                holder.moneyView = (TextView) convertView.findViewById(R.id.tv_text_voice_money);
                holder.contentView = (TextView) convertView.findViewById(R.id.tv_text_voice_textbox);
                holder.timerView = (TextView) convertView.findViewById(R.id.tv_timer);
                holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
                holder.heatView = (TextView) convertView.findViewById(R.id.tv_heat);
                holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.ll_bottom);
                holder.overIcon = (ImageView) convertView.findViewById(R.id.iv_over);
                convertView.setTag(holder);
            }
            final ConsultBean bean = list.get(position);
            holder.hotView.setText("热度 " + bean.viewnum + "· 评论 " + bean.replynum);
            // A gender of "1" selects one icon and any other value selects the other. gender must
            // be non-null here.
            if (bean.gender.equals("1")) {
                holder.authIcon.setImageResource(R.drawable.icon_nan);
            } else {
                holder.authIcon.setImageResource(R.drawable.icon_nv);
            }

            //设置内容
            app.getImageLoader().displayImage(bean.avatar_img, holder.avatarView); //头像
            holder.nicknameView.setText(bean.author);  //昵称
            holder.timeView.setText(bean.dateline_zh);     //上传时间
            // When city and province are the same string it is shown once. Otherwise both are
            // joined with a space, for example province "A" and city "B" give "A B".
            holder.locationView.setText(bean.city.equals(bean.province) ? bean.city : (bean.province + " " + bean.city)); //地址
            // Listeners are set again on every bind, so a recycled row always points at the bean
            // it currently shows.
            holder.headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserInfo(bean.uid);

                }
            });

            holder.professionView.setText(bean.type_name);  //问题分类
            holder.contentView.setText(bean.content);  //问题内容
            holder.moneyView.setText(bean.advisory_fee); //问题报酬

            // The category, content, fee and bottom areas all open the same detail screen as a row
            // click. Here position is the adapter index, with no header offset.
            holder.professionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openConsultDetail(bean, position);
                }
            });
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openConsultDetail(bean, position);
                }
            });
            holder.moneyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openConsultDetail(bean, position);
                }
            });
            holder.bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openConsultDetail(bean, position);
                }
            });

            holder.timerView.setText(bean.end_time_zh);
            holder.heatView.setText(bean.applynumber + "人报名");
            // Status "5" or "6" shows the overlay icon. Any other status hides it explicitly,
            // because a recycled row may still have it visible.
            if (bean.status.equals("5") || bean.status.equals("6")) {
                holder.overIcon.setVisibility(View.VISIBLE);
            } else {
                holder.overIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds the row's child views, found once at inflation and stored in the row's tag for reuse.
     */
    private class ViewHolder {
        public RelativeLayout headerLayout;
        public ImageView overIcon;
        public CircleImageView avatarView;
        public ImageView authIcon;
        public TextView nicknameView;
        public TextView timeView;
        public TextView hotView;
        public LinearLayout bottomLayout;
        public TextView locationView;
        public TextView professionView;
        public TextView contentView;
        public TextView moneyView;
        public TextView timerView;
        public TextView statusView;
        public TextView heatView;
    }
}

/*
 * Shows a paged, pull-to-refresh list of service offers, found either by a search keyword or by a
 * service type taken from the launching Intent. initViews reads the extras, wires the refresh and
 * last-item listeners, then calls loadData(true). loadData posts to the Find/search endpoint and
 * appends each returned JSON item to darenList, the one list shared with DarenAdapter; the adapter
 * is created on the first successful response and only notified afterwards. Each row shows cover,
 * avatar, price, gender icon and skill labels; tapping the cover opens its url in WebActivity, and
 * tapping the avatar passes the uid to openUserInfo.
 */
package com.lanvevia.activity.my.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.FindHomeDarenBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.HttpCallback;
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
 * 达人提供的服务的搜索结果页
 */
public class DarenServerResultActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.tv_register)
    TextView registerView;

    @ViewInject(R.id.lv)
    PullToRefreshListView listView;

    @ViewInject(R.id.iv_search_null)
    ImageView emptyView;

    /**
     * From the "search" extra; when non-empty it takes priority over serviceType in every request.
     */
    String searchKeyword;
    String serviceType;
    /**
     * The same instance is handed to DarenAdapter, so loadData only mutates it and calls
     * notifyDataSetChanged; assigning a new list here would leave the adapter showing the old one.
     */
    List<FindHomeDarenBean> darenList = new ArrayList<>();
    /**
     * Stays null until the first successful response creates it.
     */
    public DarenAdapter adapter;


    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.daren_offer_server);
    }

    @Override
    protected void initViews() {
        registerView.setVisibility(View.INVISIBLE);
        titleView.setText("搜索服务");
        // The title uses the "typeName" extra when present, otherwise the generic search title.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("typeName"))) {
            titleView.setText("服务-" + getIntent().getStringExtra("typeName"));
        } else {
            titleView.setText("搜索服务");
        }

        searchKeyword = getIntent().getStringExtra("search");
        serviceType = getIntent().getStringExtra("type");

        // Reaching the bottom calls loadData(false), which keeps page and the current rows and
        // appends the next page.
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadData(false);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                String label = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                pullToRefreshBase.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Without a network the refresh is abandoned, and onRefreshComplete is still
                // called so the pull indicator stops.
                if (app.checkNetworkInfo()) {
                    loadData(true);
                } else {
                    app.toast("请检查网络链接");
                    listView.onRefreshComplete();
                }
            }
        });
        // Initial load; refresh mode resets page so the first request asks for page 1.
        loadData(true);
    }

    @Override
    protected void initEvent() {

    }

    /**
     * Both the back icon and the empty-result image close the screen.
     */
    @Event(value = {R.id.iv_back, R.id.iv_search_null})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.iv_search_null:
                finish();
                break;
        }
    }

    /**
     * Last page number requested; 0 means none yet. loadData pre-increments it before sending, so
     * the value is advanced before any response arrives.
     */
    private int page = 0;

    private void loadData(final boolean refresh) {
        // Refresh empties the shared list and notifies at once, so old rows vanish before the new
        // response comes in.
        if (refresh) {
            page = 0;
            darenList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("Find/search"));

        // Keyword and type are exclusive: with search "yoga" and type "3", only keyword=yoga is
        // sent.
        if (!TextUtils.isEmpty(searchKeyword)) {
            params.addBodyParameter("keyword", searchKeyword);
        } else {
            params.addBodyParameter("type", serviceType);
        }

        // Example: after a refresh page goes 0 to 1, and each later last-item call sends 2, 3 and
        // so on.
        params.addBodyParameter("page", "" + (++page));

        sendRequest(params, new HttpCallback(context) {
            @Override
            public void success(String resultStr) {
                try {
                    // The body is parsed as a JSON array; each element is converted to a
                    // FindHomeDarenBean and appended in order.
                    JSONArray resultArr = new JSONArray(resultStr);
                    int length = resultArr.length();

                    for (int i = 0; i < length; i++) {
                        darenList.add(JsonUtils.fromJson(resultArr.getString(i), FindHomeDarenBean.class));
                    }
                    // The empty image appears only when page 1 comes back empty; an empty later
                    // page just hides it and keeps the existing rows.
                    if (page == 1 && resultArr.length() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    if (adapter == null) {
                        adapter = new DarenAdapter(context, darenList);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether parsing succeeds or throws, so the refresh indicator always
                    // stops after a success callback.
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void error(String msg) {
                // After the base callback handles the message, the indicator stops and the whole
                // screen closes, for a failure on any page.
                super.error(msg);
                listView.onRefreshComplete();
                finish();
            }
        });

    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row.
     */
    public class ViewHolder {
        public LinearLayout darenLayout;
        public RelativeLayout darenContainer;
        public TextView msgView;
        public TextView locationView;
        public TextView titleView;
        public TextView priceView;
        public CircleImageView avatarView;
        public TextView usernameView;
        public ImageView backgroundView;
        public ImageView genderView;
        public TextView professionView;
        public LinearLayout labelLayout;
    }

    /**
     * Binds FindHomeDarenBean items from the inherited list to rows inflated from item_two_person.
     */
    private class DarenAdapter extends BaseListAdapter<FindHomeDarenBean> {

        public DarenAdapter(Context context, List<FindHomeDarenBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_two_person, null);
                holder.darenLayout = (LinearLayout) convertView.findViewById(R.id.ll_daren);
                holder.msgView = (TextView) convertView.findViewById(R.id.tv_daren_msg);
                holder.darenContainer = (RelativeLayout) convertView.findViewById(R.id.rl_daren);
                holder.locationView = (TextView) convertView.findViewById(R.id.tv_location);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_money);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.civ_header);
                holder.usernameView = (TextView) convertView.findViewById(R.id.tv_username);
                holder.backgroundView = (ImageView) convertView.findViewById(R.id.iv_bg);
                holder.genderView = (ImageView) convertView.findViewById(R.id.iv_gender);
                holder.professionView = (TextView) convertView.findViewById(R.id.tv_profession);
                holder.labelLayout = (LinearLayout) convertView.findViewById(R.id.ll_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the message view is hidden and both daren containers are
            // forced visible on each bind.
            holder.msgView.setVisibility(View.GONE);

            final FindHomeDarenBean daren = list.get(position);

            holder.darenLayout.setVisibility(View.VISIBLE);
            holder.darenContainer.setVisibility(View.VISIBLE);

            // The location view is hidden for an empty incity, so a recycled row never keeps the
            // previous item's city.
            if (TextUtils.isEmpty(daren.incity)) {
                holder.locationView.setVisibility(View.GONE);
            } else {
                holder.locationView.setVisibility(View.VISIBLE);
                holder.locationView.setText(daren.incity);
            }


            holder.titleView.setText(daren.title);
            // Price "50" is shown as "￥50/单".
            holder.priceView.setText("￥" + daren.price + "/单");
            holder.usernameView.setText(daren.username);
            // Gender "1" gets icon_nan; any other value gets icon_nv.
            if (daren.gender.equals("1")) {
                holder.genderView.setImageResource(R.drawable.icon_nan);
            } else {
                holder.genderView.setImageResource(R.drawable.icon_nv);
            }
            holder.professionView.setText(daren.profession);

            app.getImageLoader().displayImage(daren.cover, holder.backgroundView);
            // The listener is set again on each bind and captures the final daren, so a recycled
            // row opens the current item's url.
            holder.backgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, WebActivity.class).putExtra("webUrl", daren.url));
                }
            });

            // With no avatar the reused view's image is cleared.
            if (!TextUtils.isEmpty(daren.avatar_img)) {
                app.getImageLoader().displayImage(daren.avatar_img, holder.avatarView);
            } else {
                holder.avatarView.setImageDrawable(null);
            }

            // adept is comma separated: "a,,b" splits into "a", "" and "b", and the empty entry is
            // skipped, giving two labels. Old labels are removed first so a recycled row doesn't
            // accumulate tags.
            String[] labelArr = daren.adept.split(",");
            holder.labelLayout.removeAllViews();

            for (String tag : labelArr) {
                if (!TextUtils.isEmpty(tag)) {
                    TextView textView = new TextView(context);
                    textView.setBackground(getResources().getDrawable(R.drawable.rectangle_border_gray));
                    textView.setTextColor(0xff787e97);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    // Padding and margins are raw pixels, while the text size is in dip.
                    textView.setPadding(24, 8, 24, 8);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, 0, 14, 0);
                    textView.setText(tag);
                    holder.labelLayout.addView(textView, params);
                }
            }

            // As with the cover, the listener is rebound per row so the captured uid matches the
            // current item.
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openUserInfo(daren.uid);
                }
            });

            return convertView;
        }
    }
}

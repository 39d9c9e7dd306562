/*
 * Shows two paged lists of consultations for the signed-in user, the ones they published and the
 * ones they collected, and switches between them with a radio group. Selecting a tab posts a
 * message to mHandler, which shows that tab's list and a loading overlay, resets the shared page
 * counter and fetches page one. Letting a list come to rest on its last row fetches the next page.
 * Both fetches post the saved token and uid to the same endpoint, differing only in is_issue, and
 * append the parsed JSON array to that tab's list behind a lazily created MyConsultAdapter.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.MyActivityBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 我的咨询
 */
public class MyConsultActivity extends BaseActivity {

    /**
     * Page counter shared by both tabs: 0 means nothing loaded yet, and each request
     * pre-increments it, so the first request after a tab switch asks for page 1. Switching tabs
     * resets it, so each tab restarts from its first page.
     */
    private int pager = 0;
    /**
     * Rows of the published tab; the adapter is built on this same list object, so clearing or
     * appending here followed by notifyDataSetChanged updates the screen.
     */
    private List<MyActivityBean> myConsultBeans = new ArrayList<MyActivityBean>();
    /**
     * Rows of the collected tab, kept apart from myConsultBeans so each ListView has its own data.
     */
    private List<MyActivityBean> myConsultBeansSC = new ArrayList<MyActivityBean>();
    @ViewInject(R.id.tv_register)
    TextView tv_register;
    @ViewInject(R.id.lv_my_consult)
    ListView lv_my_consult;
    @ViewInject(R.id.lv_my_consult_shoucang)
    ListView lv_my_consult_shoucang;
    @ViewInject(R.id.rb_my_consult)
    RadioButton rb_my_consult;
    @ViewInject(R.id.rb_my_collect)
    RadioButton rb_my_collect;
    @ViewInject(R.id.rg_my_consult)
    RadioGroup rg_my_consult;
    @ViewInject(R.id.rl_content)
    RelativeLayout rl_content;
    @ViewInject(R.id.iv_load_image)
    ImageView iv_load_image;
    @ViewInject(R.id.iv_info_null)
    ImageView iv_info_null;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.my_consult_activity);
    }

    @Override
    protected void initDate() {
    }

    @Override
    protected void addListener() {
        super.addListener();

        // Reuses the title bar's right-hand text view as the entry to the collection screen
        // handled in onClick.
        tv_register.setText("收藏");

        // Tab changes are routed through mHandler rather than loading directly, so both tabs share
        // one reset-and-load path.
        rg_my_consult.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_my_consult: // 我的咨询
                        mHandler.sendEmptyMessage(100);
                        break;

                    case R.id.rb_my_collect: // 收藏
                        mHandler.sendEmptyMessage(200);
                        break;
                }

            }
        });

        lv_my_consult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // SCROLL_STATE_IDLE(静止时)
                        // The next page is requested only once scrolling stops and the last
                        // visible position is the final row, for example row 19 of 20 loaded rows.
                        int lastVisiblePositionY = lv_my_consult.getLastVisiblePosition();

                        if (lastVisiblePositionY == myConsultBeans.size() - 1) {
                            getConsultData();
                        }

                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        lv_my_consult_shoucang.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // SCROLL_STATE_IDLE(静止时)
                        int lastVisiblePositionY = lv_my_consult_shoucang.getLastVisiblePosition();

                        // Same end-of-list check as the published tab, but against the collected
                        // rows and fetching the collected endpoint.
                        if (lastVisiblePositionY == myConsultBeansSC.size() - 1) {
                            getConsultShouCang();
                        }

                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });

        // When this changes the checked button, the listener above fires and posts message 100,
        // which makes the first load of the published tab.
        rg_my_consult.check(R.id.rb_my_consult);
    }

    // 我发布的咨询，加载下一页
    private void getConsultData() {

        // Restyles both radio buttons so the published tab looks selected; this runs on every page
        // load, not only on a tab switch.
        rb_my_consult.setBackgroundResource(R.color.zhuti);
        rb_my_consult.setTextColor(getResources().getColor(R.color.chunbai));
        rb_my_collect.setBackgroundResource(R.color.chunbai);
        rb_my_collect.setTextColor(getResources().getColor(R.color.zhuti));

        RequestParams params = new RequestParams();
        params.addBodyParameter("token", app.getSetting().getString("token", ""));
        params.addBodyParameter("uid", app.getSetting().getString("uid", ""));
        // Both tabs send type 2; is_issue 1 selects consultations the user published, while
        // getConsultShouCang sends 0 for collected ones.
        params.addBodyParameter("type", "2");
        params.addBodyParameter("is_issue", "1");
        // Pre-increment then string, e.g. pager 0 sends "1" and the next scroll load sends "2".
        params.addBodyParameter("page", ++pager + "");
        newNetData("Api/Member/myArticle/", params, new MyRequestCallBack(mActivity, false, true) {
            @Override
            public void success(String info_data) {
                // A first-page response replaces the old rows instead of appending to them, so
                // returning to the tab does not duplicate entries.
                if (pager == 1) {
                    myConsultBeans.clear();
                }
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array element is turned back into a string and mapped onto
                        // MyActivityBean one by one.
                        myConsultBeans.add(JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class));
                    }

                    // The adapter is created on the first successful response and reused
                    // afterwards, since it holds a reference to myConsultBeans.
                    if (myConsultAdapter == null) {
                        myConsultAdapter = new MyConsultAdapter(mActivity, myConsultBeans);
                        lv_my_consult.setAdapter(myConsultAdapter);
                    } else {
                        myConsultAdapter.notifyDataSetChanged();
                    }
                    // The empty-state image shows only when page one comes back with no entries;
                    // any other response hides it.
                    if (pager == 1 && jsonArray.length() == 0) {
                        iv_info_null.setVisibility(View.VISIBLE);
                    } else {
                        iv_info_null.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Hiding the overlay after the try means it also disappears when the response
                // cannot be parsed as a JSON array.
                rl_content.setVisibility(View.GONE);
            }
        });
    }

    // 收藏的咨询，加载下一页
    private void getConsultShouCang() {

        // Mirror of the styling in getConsultData, marking the collected tab as selected.
        rb_my_consult.setBackgroundResource(R.color.chunbai);
        rb_my_consult.setTextColor(getResources().getColor(R.color.zhuti));
        rb_my_collect.setBackgroundResource(R.color.zhuti);
        rb_my_collect.setTextColor(getResources().getColor(R.color.chunbai));

        RequestParams shoucang = new RequestParams();
        shoucang.addBodyParameter("token", app.getSetting().getString("token", ""));
        shoucang.addBodyParameter("uid", app.getSetting().getString("uid", ""));
        shoucang.addBodyParameter("type", "2");
        shoucang.addBodyParameter("is_issue", "0");
        // Uses the same shared pager as the published tab; mHandler resets it to 0 before the
        // first call.
        shoucang.addBodyParameter("page", ++pager + "");
        newNetData("Api/Member/myArticle/", shoucang, new MyRequestCallBack(mActivity, false, true) {

            @Override
            public void success(String info_data) {
                // A first-page response replaces the old collected rows rather than appending to
                // them.
                if (pager == 1) {
                    myConsultBeansSC.clear();
                }
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        myConsultBeansSC.add(JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class));
                    }
                    if (myConsultAdapterSC == null) {
                        myConsultAdapterSC = new MyConsultAdapter(mActivity, myConsultBeansSC);
                        lv_my_consult_shoucang.setAdapter(myConsultAdapterSC);
                    } else {
                        myConsultAdapterSC.notifyDataSetChanged();
                    }
                    // Here the overlay is hidden inside the try, after the adapter is bound.
                    rl_content.setVisibility(View.GONE);
                    if (pager == 1 && jsonArray.length() == 0) {
                        iv_info_null.setVisibility(View.VISIBLE);
                    } else {
                        iv_info_null.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    @OnClick({R.id.tv_register, R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_register:
                // The title-bar button opens the collection screen, passing "consult" under the
                // key "title".
                Intent intent = new Intent(mActivity, MyShouCangActivity.class);
                intent.putExtra("title","consult");
                startActivity(intent);
                break;
            case R.id.iv_back:
                outFinsh();
                break;
        }
    }

    /**
     * Called from the row click handlers in MyConsultAdapter with the item's aid, which is passed
     * on under the key "cid".
     */
    public void enterConsultDetails(String cid) {
        Intent intent = new Intent(mActivity, ConsultDetailsActivity.class);
        intent.putExtra("cid", cid);
        inActivity(intent, false);
    }

    /**
     * Created when the activity is constructed, so it handles messages on that thread; 100 loads
     * the published tab and 200 the collected tab.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    lv_my_consult.setVisibility(View.VISIBLE);
                    lv_my_consult_shoucang.setVisibility(View.GONE);
                    // Shows the loading overlay and starts its animation; the success callbacks
                    // hide it again.
                    rl_content.setVisibility(View.VISIBLE);
                    startAnimation(iv_load_image);
                    // Reset before loading so getConsultData's pre-increment requests page 1 and
                    // its callback clears the old rows.
                    pager = 0;
                    getConsultData();
                    break;

                case 200:
                    lv_my_consult.setVisibility(View.GONE);
                    lv_my_consult_shoucang.setVisibility(View.VISIBLE);
                    rl_content.setVisibility(View.VISIBLE);
                    startAnimation(iv_load_image);
                    pager = 0;
                    getConsultShouCang();
                    break;
            }
        }
    };

    /**
     * View holder stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    private class MyActivityHolder {
        public CircleImageView civ_header;
        public ImageView iv_is_v;
        public TextView tv_nikename, tv_title, tv_time, tv_money, tv_join;
        public View v_hui;
    }

    /**
     * One adapter class serves both tabs; its behaviour changes with which radio button is checked
     * when a row is bound.
     */
    private class MyConsultAdapter extends LVBaseAdapter<MyActivityBean> {


        public MyConsultAdapter(Context context, List<MyActivityBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MyActivityHolder holder;
            // A null convertView means no row to recycle, so a new one is inflated and its holder
            // is attached; otherwise the stored holder is reused.
            if (convertView == null) {
                holder = new MyActivityHolder();
                convertView = View.inflate(mActivity, R.layout.item_five_my_consult, null);
                holder.civ_header = (CircleImageView) convertView.findViewById(R.id.civ_my_consult_header);
                holder.iv_is_v = (ImageView) convertView.findViewById(R.id.iv_is_v);
                holder.tv_nikename = (TextView) convertView.findViewById(R.id.tv_my_consult_nikename);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_my_consult_title);
                holder.tv_money = (TextView) convertView.findViewById(R.id.tv_my_consult_money);
                holder.tv_join = (TextView) convertView.findViewById(R.id.tv_my_consult_join);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_my_consult_time);
                holder.v_hui = convertView.findViewById(R.id.v_hui);
                convertView.setTag(holder);
            } else {
                holder = (MyActivityHolder) convertView.getTag();
            }

            final MyActivityBean myActivityBean = list.get(position);

            // Click listeners are set again on every bind so they capture the bean at this
            // position, not one from the row's earlier use.
            holder.civ_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, SpaceActivity.class);
                    intent.putExtra("uid", myActivityBean.cuid);
                    inActivity(intent, false);
                }
            });

            if (!TextUtils.isEmpty(myActivityBean.avatar_img)) {
                // The "-avatar" suffix is added to the image URL before loading. An empty avatar
                // shows the default picture instead.
                app.getImageLoader().displayImage(myActivityBean.avatar_img + "-avatar", holder.civ_header);
            } else {
                holder.civ_header.setImageResource(R.drawable.default_avatar);
            }
            // The iv_is_v badge shows only when m_level is exactly "1".
            if (myActivityBean.m_level.equals("1")) {
                holder.iv_is_v.setVisibility(View.VISIBLE);
            } else {
                holder.iv_is_v.setVisibility(View.GONE);
            }
            // The v_hui overlay is set only while the collected tab is checked: hidden for
            // selected items, shown for the rest.
            if (rb_my_collect.isChecked()) {
                if (myActivityBean.isselected) {
                    holder.v_hui.setVisibility(View.GONE);
                } else {
                    holder.v_hui.setVisibility(View.VISIBLE);
                }
            }
            holder.tv_title.setText(myActivityBean.subject);
            holder.tv_nikename.setText(myActivityBean.username);

            // Rows not owned by the user show viewnum and a status that appears only when the
            // state is "初始" or the item is selected, otherwise an empty orange span. The user's
            // own rows show applynumber and the state.
            if (!myActivityBean.is_me) {
                String resouce = "关注度 " + "<font color='#3e3a39'>" + myActivityBean.viewnum + "</font>　　"
                        + "状态:" + (myActivityBean.state.equals("初始") ? "<font color='#ff8009'>" + myActivityBean.state + "</font>" : ("<font color='#ff8009'>"+(myActivityBean.isselected ? myActivityBean.state : "")) )+ "</font>";
                holder.tv_join.setText(Html.fromHtml(resouce));
            } else {
                String resouce = "<font color='#3e3a39'>" + myActivityBean.applynumber + "</font> 人接单　　状态:" + "<font color='#ff8009'>" + myActivityBean.state + "</font>";
                holder.tv_join.setText(Html.fromHtml(resouce));
            }

            holder.tv_time.setText(myActivityBean.docdate);

            // The fee is wrapped in an h1 tag so Html.fromHtml renders it larger than the label.
            String source_fee = "咨询费(元) : " + "<h1><font color='#ff8009'>" + myActivityBean.fee + "</font></h1>";
            holder.tv_money.setText(Html.fromHtml(source_fee));

            // The nickname, title, fee, status and time views all open the same details screen for
            // this row's aid.
            holder.tv_nikename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterConsultDetails(myActivityBean.aid);
                }
            });

            holder.tv_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterConsultDetails(myActivityBean.aid);
                }
            });

            holder.tv_money.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterConsultDetails(myActivityBean.aid);
                }
            });

            holder.tv_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterConsultDetails(myActivityBean.aid);
                }
            });

            holder.tv_time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterConsultDetails(myActivityBean.aid);
                }
            });

            return convertView;
        }
    }

    /**
     * Created lazily by the first successful response of each tab; until then the ListViews have
     * no adapter.
     */
    private MyConsultAdapter myConsultAdapter;
    private MyConsultAdapter myConsultAdapterSC;

}

/*
 * Shows one paged list chosen by the "title" intent extra: the signed-in user's collected
 * activities or consultations, or another user's published activities or consultations.
 * addListener checks the extras, starts a loading animation, requests page one, and installs a
 * scroll listener that requests the next page when scrolling stops on the last row. Every loader
 * increments the shared pager counter before sending. Its success callback clears its list on page
 * one, appends the parsed beans, then attaches or refreshes an adapter and toggles the loading and
 * empty views. Two inner adapters draw the rows and open the activity details, consultation
 * details or user space screens when rows are tapped.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.MyActivityBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.RoundAngleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The mode is fixed by the "title" extra for the whole life of the screen. So only one of the four
 * lists and its adapter fills up, even though all of them and the pager counter sit side by side.
 */
public class MyShouCangActivity extends BaseActivity {
    /**
     * Value of the "title" extra that selects the user's own collected activities. CONSULT below
     * selects collected consultations. Other users' lists use the literal strings "otherActivity"
     * and "otherConsult".
     */
    public static final String ACTIVITY = "activity";
    public static final String CONSULT = "consult";
    @ViewInject(R.id.iv_back)
    ImageView iv_back;
    @ViewInject(R.id.lv_shoucang)
    ListView lv_shoucang;
    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.tv_register)
    TextView tv_register;
    @ViewInject(R.id.rl_content)
    RelativeLayout rl_content;//加载状态
    @ViewInject(R.id.iv_info_null)
    ImageView iv_info_null;//为空状态
    @ViewInject(R.id.iv_load_image)
    ImageView iv_load_image;
    /**
     * Adapters for another user's activities and consultations. Each is created on the first
     * successful response and then reused.
     */
    private MyActivityAdapter myActivityAdapter;
    private MyConsultAdapter myConsultAdapter;
    /**
     * Backing lists for another user's activities and consultations. The adapters hold these same
     * list instances, so appending to them and calling notifyDataSetChanged is enough to show new
     * rows.
     */
    private List<MyActivityBean> myActivities = new ArrayList<>();
    private List<MyActivityBean> myConsults = new ArrayList<>();
    /**
     * Last page number requested, shared by all four loaders. Each loader pre-increments it, so
     * from the initial 0 the first request sends page "1", the next sends "2", and so on. It is
     * never reset or decremented, even when a request fails.
     */
    private int pager = 0;
    /**
     * Backing lists for the user's own collected activities and consultations, filled by
     * getActivityData and getConsultData.
     */
    private List<MyActivityBean> myActivityBeansSC = new ArrayList<>();//我收藏的活动
    private List<MyActivityBean> myConsultBeansSC = new ArrayList<>();//我收藏的咨询
    /**
     * getActivityData rebuilds this adapter on every page-one response. getConsultData creates its
     * adapter once and then reuses it.
     */
    private MyActivityAdapter myActivityAdapterSC;
    private MyConsultAdapter myConsultAdapterSC;
    /**
     * Kept in a field so the scroll listener can pick the same loader that ran the first page.
     */
    private String title;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.my_shoucang);
    }

    @Override
    protected void addListener() {
        // Called after the layout is set. The injected views are used right away below.
        super.addListener();
        // The header's right-hand text view is not used on this screen, so it stays hidden but
        // still takes its space.
        tv_register.setVisibility(View.INVISIBLE);
        // Reads the extra and stores it in the field in one step. A missing or empty title ends
        // the screen at once, with no request made.
        if (TextUtils.isEmpty((title = getIntent().getStringExtra("title")))) {
            app.toast("请传递 title, activity or consult");
            finish();
        } else {
            // The loading animation runs until a success callback hides rl_content.
            startAnimation(iv_load_image);
            if (title.equals(ACTIVITY)) {
                //活动收藏
                tv_title.setText("我收藏的活动");
                // The signed-in user's id comes from the app's settings, with "" as the default
                // when none is stored.
                getActivityData(app.getSetting().getString("uid", ""));
            } else if (title.equals(CONSULT)) {
                //咨询收藏
                tv_title.setText("我收藏的付费");
                getConsultData(app.getSetting().getString("uid", ""));
            } else if (title.equals("otherActivity")) {
                //别人的活动
                if (TextUtils.isEmpty(getIntent().getStringExtra("uid"))) {
                    app.toast("请传递 uid, title 是必须的");
                    finish();
                    return;
                }
                // For other users, the heading text comes from the "titlemsg" extra rather than a
                // fixed string.
                tv_title.setText(getIntent().getStringExtra("titlemsg"));
                getOtherActivityData(getIntent().getStringExtra("uid"));
            } else if (title.equals("otherConsult")) {
                //别人的咨询
                if (TextUtils.isEmpty(getIntent().getStringExtra("uid"))) {
                    app.toast("请传递 uid, title 是必须的");
                    finish();
                    return;
                }
                tv_title.setText(getIntent().getStringExtra("titlemsg"));
                getOtherConsultData(getIntent().getStringExtra("uid"));
            }
            // Installed for every non-empty title, including an unknown one; in that case no
            // branch matches on idle and nothing loads.
            lv_shoucang.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    MLog.d(TAG, scrollState + "");
                    switch (scrollState) {
                        case SCROLL_STATE_IDLE:
                            // Compares the last visible row with the last index of each of the
                            // four lists. Example: with 10 rows loaded, coming to rest with row 9
                            // visible triggers the next page. Because this runs on every idle at
                            // the bottom, each further scroll there sends another request with a
                            // higher page number.
                            if (lv_shoucang.getLastVisiblePosition() == myActivities.size() - 1 ||
                                    lv_shoucang.getLastVisiblePosition() == myConsults.size() - 1 ||
                                    lv_shoucang.getLastVisiblePosition() == myActivityBeansSC.size() - 1 ||
                                    lv_shoucang.getLastVisiblePosition() == myConsultBeansSC.size() - 1
                                    ) {
                                if (title.equals(ACTIVITY)) {
                                    getActivityData(app.getSetting().getString("uid", ""));
                                    MLog.e(lv_shoucang.getLastVisiblePosition() + "加载了");
                                } else if (title.equals(CONSULT)) {
                                    getConsultData(app.getSetting().getString("uid", ""));
                                    MLog.e(lv_shoucang.getLastVisiblePosition() + "加载了");
                                } else if (title.equals("otherActivity")) {
                                    getOtherActivityData(getIntent().getStringExtra("uid"));
                                    MLog.e(lv_shoucang.getLastVisiblePosition() + "加载了");
                                } else if (title.equals("otherConsult")) {
                                    getOtherConsultData(getIntent().getStringExtra("uid"));
                                    MLog.e(lv_shoucang.getLastVisiblePosition() + "加载了");
                                }
                            }
                            break;
                    }
                }

                // Paging is decided only when the scroll state changes, so per-frame scroll events
                // are ignored.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * 查看别人的活动
     */
    private void getOtherActivityData(String uid) {
        // Requests another user's published activities: type "1" with is_issue "1" on the
        // myArticle endpoint, authenticated by the stored token.
        RequestParams shoucang = new RequestParams();
        shoucang.addBodyParameter("token", app.getSetting().getString("token", ""));
        shoucang.addBodyParameter("uid", uid);
        shoucang.addBodyParameter("type", "1");
        shoucang.addBodyParameter("is_issue", "1");
        // The pre-increment happens while the request is being built, so the page number the
        // callback later reads already matches the page it receives. Example: pager 2 becomes 3,
        // "3" is sent, and the callback sees 3.
        shoucang.addBodyParameter("page", "" + ++pager);
        newNetData("Api/Member/myArticle/", shoucang, new MyRequestCallBack(mActivity, false, true) {
            @Override
            public void success(String info_data) {
                // Clearing on page one makes a first load replace stale rows instead of adding to
                // them.
                if (pager == 1)
                    myActivities.clear();
                try {
                    // The response body is expected to be a JSON array. Each element is turned
                    // back into a string and mapped onto a MyActivityBean by JsonUtils.
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MyActivityBean MyActivityBean = JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class);
                        myActivities.add(MyActivityBean);
                    }

                    if (myActivityAdapter == null) {
                        myActivityAdapter = new MyActivityAdapter(mActivity, myActivities);
                        lv_shoucang.setAdapter(myActivityAdapter);
                    } else {
                        myActivityAdapter.notifyDataSetChanged();
                    }
                    // The loading overlay is hidden only inside the try block here, so a parse
                    // failure leaves it showing.
                    rl_content.setVisibility(View.GONE);
                    // The empty image appears only when the very first page is empty. An empty
                    // later page keeps the rows already loaded.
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

    /**
     * 查看别人的咨询
     */
    private void getOtherConsultData(String uid) {
        // Same flow as the other-user activity loader, but with type "2". Results go into
        // myConsults and are shown by a MyConsultAdapter.
        RequestParams shoucang = new RequestParams();
        shoucang.addBodyParameter("token", app.getSetting().getString("token", ""));
        shoucang.addBodyParameter("uid", uid);
        shoucang.addBodyParameter("type", "2");
        shoucang.addBodyParameter("is_issue", "1");
        shoucang.addBodyParameter("page", "" + ++pager);
        newNetData("Api/Member/myArticle/", shoucang, new MyRequestCallBack(mActivity, false, true) {
            @Override
            public void success(String info_data) {
                if (pager == 1)
                    myConsults.clear();
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MyActivityBean MyActivityBean = JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class);
                        myConsults.add(MyActivityBean);
                    }

                    if (myConsultAdapter == null) {
                        myConsultAdapter = new MyConsultAdapter(mActivity, myConsults);
                        lv_shoucang.setAdapter(myConsultAdapter);
                    } else {
                        myConsultAdapter.notifyDataSetChanged();
                    }
                    if (pager == 1 && jsonArray.length() == 0) {
                        iv_info_null.setVisibility(View.VISIBLE);
                    } else {
                        iv_info_null.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the catch, so the loading overlay is hidden even when the body
                // fails to parse as an array.
                rl_content.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 活动收藏
     */
    private void getActivityData(String uid) {
        // Requests the user's own collected activities from the keepArticle endpoint with type
        // "1". Unlike the other-user loaders, it sends no is_issue.
        RequestParams shoucang = new RequestParams();
        shoucang.addBodyParameter("token", app.getSetting().getString("token", ""));
        shoucang.addBodyParameter("uid", uid);
        shoucang.addBodyParameter("type", "1");
        shoucang.addBodyParameter("page", "" + ++pager);
        newNetData("Api/Member/keepArticle/", shoucang, new MyRequestCallBack(mActivity, false, true) {
            @Override
            public void success(String info_data) {
                if (pager == 1)
                    myActivityBeansSC.clear();
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MyActivityBean MyActivityBean = JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class);
                        myActivityBeansSC.add(MyActivityBean);
                    }

                    // On page one a fresh adapter is created and attached each time. Later pages
                    // only notify the adapter built for page one.
                    if (pager == 1) {
                        myActivityAdapterSC = new MyActivityAdapter(mActivity, myActivityBeansSC);
                        lv_shoucang.setAdapter(myActivityAdapterSC);
                    } else {
                        myActivityAdapterSC.notifyDataSetChanged();
                    }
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
        // Runs on every call, replacing the previous listener. Whole-row taps in this mode open
        // activity details using the aid at the tapped position in myActivityBeansSC. The other
        // modes rely only on the click listeners set inside the adapters.
        lv_shoucang.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
                activityDetails.putExtra("aid", myActivityBeansSC.get(position).aid);
                inActivity(activityDetails, false);
            }
        });
    }

    /**
     * 咨询收藏
     */
    private void getConsultData(String uid) {
        // Requests the user's own collected consultations from keepArticle with type "2". The
        // adapter is created once and then refreshed.
        RequestParams shoucang = new RequestParams();
        shoucang.addBodyParameter("token", app.getSetting().getString("token", ""));
        shoucang.addBodyParameter("uid", uid);
        shoucang.addBodyParameter("type", "2");
        shoucang.addBodyParameter("page", "" + ++pager);
        newNetData("Api/Member/keepArticle/", shoucang, new MyRequestCallBack(mActivity, false, true) {
            @Override
            public void success(String info_data) {
                if (pager == 1)
                    myConsultBeansSC.clear();
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        MyActivityBean MyActivityBean = JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class);
                        myConsultBeansSC.add(MyActivityBean);
                    }
                    if (myConsultAdapterSC == null) {
                        myConsultAdapterSC = new MyConsultAdapter(mActivity, myConsultBeansSC);
                        lv_shoucang.setAdapter(myConsultAdapterSC);
                    } else {
                        myConsultAdapterSC.notifyDataSetChanged();
                    }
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

    /**
     * Nothing is loaded here, because loading starts from addListener once the title is known.
     */
    @Override
    protected void initDate() {

    }

    /**
     * The only click handled by the activity itself is the back icon, which closes the screen.
     */
    @OnClick({R.id.iv_back})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Caches a row's subviews in the row's tag, so that recycled rows skip findViewById.
     */
    private class MyActivityHolder {
        public RoundAngleImageView riv_header;
        public TextView tv_title;
        public TextView tv_timer;
        public TextView tv_location;
        public TextView tv_join;
    }

    private class MyConsultHolder {
        public CircleImageView civ_header;
        public TextView tv_nikename;
        public ImageView iv_is_v;
        public TextView tv_title;
        public TextView tv_money;
        public TextView tv_join;
        public TextView tv_time;
    }

    /**
     * Renders MyActivityBean rows from the list field supplied by LVBaseAdapter, using the
     * item_five_my_activity layout.
     */
    private class MyActivityAdapter extends LVBaseAdapter<MyActivityBean> {
        public MyActivityAdapter(Context context, List<MyActivityBean> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            MyActivityHolder holder = null;
            // A null convertView means a new row must be inflated and its holder stored. Otherwise
            // the stored holder is reused.
            if (v == null) {
                holder = new MyActivityHolder();
                v = View.inflate(mActivity, R.layout.item_five_my_activity, null);
                holder.riv_header = (RoundAngleImageView) v.findViewById(R.id.riv_activity_header);
                holder.tv_title = (TextView) v.findViewById(R.id.tv_my_activity_title);
                holder.tv_timer = (TextView) v.findViewById(R.id.tv_my_activity_timer);
                holder.tv_location = (TextView) v.findViewById(R.id.tv_my_activity_location);
                holder.tv_join = (TextView) v.findViewById(R.id.tv_my_activity_join);
                v.setTag(holder);
            } else {
                holder = (MyActivityHolder) v.getTag();
            }
            final MyActivityBean myActivityBean = list.get(position);
            // A non-empty image URL is loaded with "-avatar" appended. An empty one falls back to
            // the bundled default_1 drawable.
            if (!TextUtils.isEmpty(myActivityBean.image)) {
                app.getImageLoader().displayImage(myActivityBean.image + "-avatar", holder.riv_header);
            } else {
                holder.riv_header.setImageResource(R.drawable.default_1);
            }
            holder.tv_title.setText(myActivityBean.subject);
            holder.tv_timer.setText(myActivityBean.docdate);
            holder.tv_location.setText(myActivityBean.city + " " + myActivityBean.place);
            // A number of 0 shows only the applicant count. Otherwise the remaining seats are
            // number minus applynumber. Example: number 50 and applynumber 12 give
            // "已报名人数12,仅剩38席位".
            if (myActivityBean.number == 0) {
                holder.tv_join.setText("已报名人数" + myActivityBean.applynumber);
            } else {
                holder.tv_join.setText("已报名人数" + myActivityBean.applynumber + ",仅剩" + (myActivityBean.number - myActivityBean.applynumber) + "席位");
            }
            // Listeners are set again on every bind, so a recycled row opens the item now at this
            // position. The aid is read from the list at tap time.
            holder.riv_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
                    activityDetails.putExtra("aid", list.get(position).aid);
                    inActivity(activityDetails, false);
                }
            });

            // The join, location, time and title views each open the same activity details screen
            // as the image.
            holder.tv_join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
                    activityDetails.putExtra("aid", list.get(position).aid);
                    inActivity(activityDetails, false);
                }
            });
            holder.tv_location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
                    activityDetails.putExtra("aid", list.get(position).aid);
                    inActivity(activityDetails, false);
                }
            });
            holder.tv_timer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
                    activityDetails.putExtra("aid", list.get(position).aid);
                    inActivity(activityDetails, false);
                }
            });
            holder.tv_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
                    activityDetails.putExtra("aid", list.get(position).aid);
                    inActivity(activityDetails, false);
                }
            });
            return v;
        }
    }

    /**
     * Renders consultation rows from the same bean type, using the item_five_my_consult layout and
     * a circular avatar.
     */
    private class MyConsultAdapter extends LVBaseAdapter<MyActivityBean> {
        public MyConsultAdapter(Context context, List<MyActivityBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            MyConsultHolder holder = null;
            if (v == null) {
                holder = new MyConsultHolder();
                v = View.inflate(mActivity, R.layout.item_five_my_consult, null);
                holder.civ_header = (CircleImageView) v.findViewById(R.id.civ_my_consult_header);
                holder.iv_is_v = (ImageView) v.findViewById(R.id.iv_is_v);
                holder.tv_nikename = (TextView) v.findViewById(R.id.tv_my_consult_nikename);
                holder.tv_title = (TextView) v.findViewById(R.id.tv_my_consult_title);
                holder.tv_money = (TextView) v.findViewById(R.id.tv_my_consult_money);
                holder.tv_join = (TextView) v.findViewById(R.id.tv_my_consult_join);
                holder.tv_time = (TextView) v.findViewById(R.id.tv_my_consult_time);
                v.setTag(holder);
            } else {
                holder = (MyConsultHolder) v.getTag();
            }
            final MyActivityBean myActivityBean = list.get(position);
            // Tapping the avatar opens the author's space screen, passing cuid as "uid".
            holder.civ_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, SpaceActivity.class);
                    intent.putExtra("uid", myActivityBean.cuid);
                    inActivity(intent, false);
                }
            });
            // Same image rule as the activity rows: "-avatar" is appended to a non-empty URL, and
            // default_1 is used otherwise.
            if (!TextUtils.isEmpty(myActivityBean.avatar_img)) {
                app.getImageLoader().displayImage(myActivityBean.avatar_img + "-avatar", holder.civ_header);
            } else {
                holder.civ_header.setImageResource(R.drawable.default_1);
            }
            // Calls equals on m_level directly, so a null m_level throws.
            if (myActivityBean.m_level.equals("1")) {//1 认证, 0 未认证
                holder.iv_is_v.setVisibility(View.VISIBLE);
            } else {
                holder.iv_is_v.setVisibility(View.GONE);
            }
            holder.tv_title.setText(myActivityBean.subject);
            holder.tv_nikename.setText(myActivityBean.username);
            // When is_me is false the row shows viewnum and state. When it is true it shows
            // applynumber as the count of takers, plus state. Html.fromHtml applies the inline
            // font colours.
            if (!myActivityBean.is_me) {
                String resouce = "关注度 <font color='#3e3a39'>" + myActivityBean.viewnum + "</font>　　状态:<font color='#ff8009'>" + myActivityBean.state + "</font>";
                holder.tv_join.setText(Html.fromHtml(resouce));
            } else {
                String resouce = "<font color='#3e3a39'>" + myActivityBean.applynumber + "</font> 人接单　　状态:<font color='#ff8009'>" + myActivityBean.state + "</font>";
                holder.tv_join.setText(Html.fromHtml(resouce));
            }
            holder.tv_time.setText(myActivityBean.docdate);

            // The fee is wrapped in h2 and a colour tag so that it renders larger and highlighted.
            String source = "咨询费(元) : <h2><font color='#ff8009'>" + myActivityBean.fee + "</font></h2>";
            holder.tv_money.setText(Html.fromHtml(source));
            // The nickname, title, money, join and time views all open consultation details with
            // the bean's aid.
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
            return v;
        }
    }

    /**
     * 进入咨询详情
     */
    public void enterConsultDetails(String cid) {
        Intent intent = new Intent(mActivity, ConsultDetailsActivity.class);
        intent.putExtra("cid", cid);
        inActivity(intent, false);
    }
}

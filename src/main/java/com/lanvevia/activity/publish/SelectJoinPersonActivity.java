/*
 * Lets the user pick several people to invite to an activity from a list served by
 * Api/Activity/invite_user, either browsed page by page or filtered by a typed keyword. scanUser()
 * fetches the next page and appends it to selectPersons. scanUser(String) replaces the list with
 * keyword results and sets isSearching so that scrolling stops paging. Both loaders feed the same
 * adapter, and ticking a row updates the item's isCheck flag and resultPersonS, which
 * checkResultList mirrors as a strip of avatars. Pressing tv_ok returns resultPersonS under the
 * extra "persons".
 */
package com.lanvevia.activity.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.SelectPersonS;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/***
 * 选择活动参与人
 */
public class SelectJoinPersonActivity extends BaseActivity {

    /**
     * Strip of avatars for the current selection; it is shown together with the R.id.v and R.id.vv
     * views only while resultPersonS is not empty.
     */
    @ViewInject(R.id.ll_user_header)
    LinearLayout ll_user_header;
    @ViewInject(R.id.lv_person)
    ListView lv_person;
    /**
     * Keyword box, read when tv_scan is pressed.
     */
    @ViewInject(R.id.et_key)
    TextView et_key;


    /**
     * Rows currently listed. The adapter holds this same list object, so both loaders clear and
     * fill it in place.
     */
    List<SelectPersonS> selectPersons = new ArrayList<>();
    /**
     * People ticked so far, kept across searches. After the list is reloaded, a selected person
     * may be a different object from the one now in selectPersons.
     */
    List<SelectPersonS> resultPersonS = new ArrayList<>();
    private SelectJoinPersonAdapter mAdapter;
    /**
     * Last page number asked for by the paged loader; only scanUser() advances it.
     */
    int page = 0;
    /**
     * True while the list holds keyword results, so the paged load does not append to them.
     */
    boolean isSearching = false;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.select_join_person);
    }

    @Override
    protected void addListener() {
        super.addListener();
        // Both lists start empty on each set-up, so no earlier selection is carried in.
        resultPersonS.clear();
        selectPersons.clear();

        // The first paged load goes out as page 1 because page starts at 0.
        scanUser();
        ll_user_header.setVisibility(View.GONE);
        findViewById(R.id.v).setVisibility(View.GONE);
        findViewById(R.id.vv).setVisibility(View.GONE);

        lv_person.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                MLog.d(TAG, "" + i);
                switch (i) {
                    case SCROLL_STATE_IDLE:
                        // 判断滚动到底部
                        if (!isSearching && lv_person.getLastVisiblePosition() == (lv_person.getCount() -1)) {
                            scanUser();
                        }
                        MLog.d(TAG, "ListView闲置");
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        MLog.d(TAG, "ListView开始");
                        break;
                    case SCROLL_STATE_FLING:
                        MLog.d(TAG, "ListView快速");
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
    }

    @Override
    protected void initDate() {
    }

    @Override
    @OnClick({R.id.tv_back, R.id.tv_ok, R.id.tv_scan})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                // Leaving by tv_back never calls setResult, so the caller gets no list.
                outFinsh();
                break;
            case R.id.tv_ok:
                Intent data = new Intent();
                // The selection is handed back whole as a Serializable extra.
                data.putExtra("persons", (Serializable) resultPersonS);
                setResult(RESULT_OK, data);
                outFinsh();
                break;
            case R.id.tv_scan:
                // The keyword is sent as typed. An empty keyword still reloads through
                // scanUser(String), which clears isSearching so that paging by scroll resumes.
                if (!TextUtils.isEmpty(et_key.getText().toString())) {
                    scanUser(et_key.getText().toString());
                } else {
                    scanUser(et_key.getText().toString());
                }

                break;
        }
    }

    /**
     * Rebuilds the avatar strip on every selection change. Old avatars are removed, and one
     * CircleImageView sized by pid2px(…, 40) with a pid2px(…, 10) right margin is added per
     * selected person, in selection order. An empty selection hides the strip and both R.id.v and
     * R.id.vv.
     */
    private void checkResultList() {
        MLog.e("选择" + resultPersonS.toString());
        if (resultPersonS.size() == 0) {
            ll_user_header.setVisibility(View.GONE);
            findViewById(R.id.v).setVisibility(View.GONE);
            findViewById(R.id.vv).setVisibility(View.GONE);
        } else {
            ll_user_header.setVisibility(View.VISIBLE);
            findViewById(R.id.v).setVisibility(View.VISIBLE);
            findViewById(R.id.vv).setVisibility(View.VISIBLE);
            ll_user_header.removeAllViews();
            for (int i = 0; i < resultPersonS.size(); i++) {
                CircleImageView civ = new CircleImageView(mActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.pid2px(mActivity, 40), DensityUtil
                        .pid2px(mActivity, 40));
                params.rightMargin = DensityUtil.pid2px(mActivity, 10);

                // People with no avatar path get the bundled default picture; others load their
                // path with the -avatar suffix.
                if (TextUtils.isEmpty(resultPersonS.get(i).avatar_img)) {
                    civ.setImageResource(R.drawable.default_picture_img);
                } else {
                    app.getImageLoader().displayImage(resultPersonS.get(i).avatar_img + "-avatar",
                            civ);
                }
                ll_user_header.addView(civ, params);
            }
        }

    }


    /**
     * Binds rows for both paged and keyword results, reusing the item_select_consult_person layout
     * and a SelectHolder kept in the row's tag.
     */
    private class SelectJoinPersonAdapter extends LVBaseAdapter<SelectPersonS> {


        public SelectJoinPersonAdapter(Context context, List<SelectPersonS> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectHolder holder;
            if (convertView != null) {
                holder = (SelectHolder) convertView.getTag();
            } else {
                convertView = View.inflate(mActivity, R.layout.item_select_consult_person, null);
                holder = new SelectHolder();

                holder.cb_user = (CheckBox) convertView.findViewById(R.id.cb_user);
                holder.civ_header = (CircleImageView) convertView.findViewById(R.id.civ_header);
                holder.tv_nikename = (TextView) convertView.findViewById(R.id.tv_nikename);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.tv_teacher = (TextView) convertView.findViewById(R.id.tv_teacher);
                holder.ll_lvoe = (LinearLayout) convertView.findViewById(R.id.ll_lvoe);
                holder.tv_location = (TextView) convertView.findViewById(R.id.tv_consult_location);

                convertView.setTag(holder);
            }
            // Listeners are replaced on each bind so that a recycled row acts on the person it now
            // shows.
            final SelectPersonS person = list.get(position);
            holder.cb_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unticking removes this exact object and clears its flag.
                    if (person.isCheck) {
                        person.isCheck = false;
                        resultPersonS.remove(person);
                    } else {
                        // Before adding, any selected entry with the same uid is dropped and its
                        // flag cleared. After a keyword search or a reload, the list holds freshly
                        // parsed objects, so the same user can be ticked again as a new object;
                        // without this loop they would appear twice in the result. uid is compared
                        // as text through String.valueOf. The loop runs backwards so that removals
                        // do not shift indices still to be checked.
                        for (int i = resultPersonS.size() - 1; i >= 0; i--) {
                            if (String.valueOf(resultPersonS.get(i).uid).equals(String.valueOf(person.uid))) {
                                resultPersonS.remove(i).isCheck = false;
                            }
                        }
                        resultPersonS.add(person);
                        person.isCheck = true;
                    }

                    checkResultList();
                }
            });
            // A recycled CheckBox keeps its old state, so it is set from isCheck each time.
            if (person.isCheck) {
                holder.cb_user.setChecked(true);
            } else {
                holder.cb_user.setChecked(false);
            }
            // The avatar path is loaded with the -avatar suffix appended.
            app.getImageLoader().displayImage(person.avatar_img + "-avatar", holder.civ_header);
            holder.civ_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens SpaceActivity for the person shown in this row, passing their uid.
                    Intent spaceIntent = new Intent(mActivity, SpaceActivity.class);
                    spaceIntent.putExtra("uid", person.uid);
                    startActivity(spaceIntent);
                }
            });
            holder.tv_nikename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent spaceIntent = new Intent(mActivity, SpaceActivity.class);
                    spaceIntent.putExtra("uid", person.uid);
                    startActivity(spaceIntent);
                }
            });
            holder.tv_nikename.setText(person.username);
            // Gender "0" selects icon_nv; every other value selects icon_nan.
            if (person.gender.equals("0")) {
                holder.iv_sex.setImageResource(R.drawable.icon_nv);
            } else {
                holder.iv_sex.setImageResource(R.drawable.icon_nan);
            }
            // Tags from the row's previous person are cleared first. Interests are split on commas
            // and empty pieces are skipped, so "music,,art" gives two tags.
            holder.ll_lvoe.removeAllViews();
            String[] interests = person.interest.split(",");
            for (String oneinterest : interests) {
                if (!TextUtils.isEmpty(oneinterest)) {
                    LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(LinearLayout
                            .LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lll.rightMargin = DensityUtil.pid2px(mActivity, 5);
                    TextView t = new TextView(mActivity);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    t.setBackgroundResource(R.drawable.join_person_lvkuang);
                    t.setTextColor(getResources().getColor(R.color.lv));
                    t.setPadding(DensityUtil.pid2px(mActivity, 4), DensityUtil.pid2px(mActivity, 2),
                            DensityUtil.pid2px(mActivity, 4), DensityUtil.pid2px(mActivity, 2));
                    t.setText(oneinterest);
                    holder.ll_lvoe.addView(t, lll);
                }
            }
            holder.tv_teacher.setText(person.profession);
            // The province is shown as given, with no fallback for an empty value.
            holder.tv_location.setText(person.inprovince);
            return convertView;
        }

    }

    /**
     * Paged loader. It increments page before sending, and a response to page 1 clears
     * selectPersons before appending, so a fresh start replaces rows while later pages add to
     * them.
     */
    private void scanUser() {
        RequestParams params = new RequestParams();
        // An empty token is sent when none is stored; ctype and otype carry the same fixed values
        // in both loaders.
        params.addBodyParameter("token", app.getSetting().getString("token", ""));
        params.addBodyParameter("ctype", "1");
        params.addBodyParameter("otype", "2");
        params.addBodyParameter("page", "" + (++page));

        newNetData("Api/Activity/invite_user", params, new MyRequestCallBack(mActivity) {
            @Override
            public void success(String info_data) {
                MLog.d(TAG, info_data);
                if (page == 1) {
                    selectPersons.clear();
                }
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        selectPersons.add(JsonUtils.fromJson(jsonArray.get(i).toString(),
                                SelectPersonS.class));
                    }
                    MLog.e(selectPersons.toString());
                    // The adapter is created once, on the first success; later responses only
                    // refresh it.
                    if (mAdapter == null) {
                        mAdapter = new SelectJoinPersonAdapter(mActivity, selectPersons);
                        lv_person.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keyword loader. It sends the key as searchFiled, with no page number, and on success
     * replaces selectPersons with the results. isSearching is set here, before the request
     * returns, so a non-empty key blocks scroll paging at once and an empty key re-enables it.
     */
    private void scanUser(String key) {
        RequestParams params = new RequestParams();
        // This loader falls back to "0" when no token is stored.
        params.addBodyParameter("token", app.getSetting().getString("token", "0"));
        params.addBodyParameter("ctype", "1");
        params.addBodyParameter("otype", "2");
        params.addBodyParameter("searchFiled", key);
        isSearching = !TextUtils.isEmpty(key);

        newNetData("Api/Activity/invite_user", params, new MyRequestCallBack(mActivity) {
            @Override
            public void success(String info_data) {
                MLog.e(info_data);
                // Clearing first means each keyword result replaces the list rather than adding to
                // it.
                selectPersons.clear();
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        selectPersons.add(JsonUtils.fromJson(jsonArray.get(i).toString(),
                                SelectPersonS.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The adapter is refreshed even when parsing failed, so any rows parsed before the
                // error still show.
                if (mAdapter == null) {
                    mAdapter = new SelectJoinPersonAdapter(mActivity, selectPersons);
                    lv_person.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Cached child views of one row, kept in the row's tag.
     */
    private class SelectHolder {
        public CheckBox cb_user;
        public CircleImageView civ_header;
        public TextView tv_nikename;
        public ImageView iv_sex;
        public TextView tv_teacher;
        public LinearLayout ll_lvoe;
        public TextView tv_location;
    }

}

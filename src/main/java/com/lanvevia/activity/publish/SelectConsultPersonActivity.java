/*
 * Shows a paged list of people who can be invited to a consultation and lets the user tick several
 * of them. The list is filtered by the profession, province and search text passed in the starting
 * Intent. Each page is posted to api/consult/inviteuser, and its JSON array is appended to scpss,
 * which the adapter renders; scrolling to the last row while idle requests the next page. Ticking
 * a row flips that item's isCheck flag and adds it to or removes it from resultPersonS, after
 * which checkResultList redraws a strip of avatars. Pressing tv_ok returns resultPersonS to the
 * caller under the extra "persons".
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
 * 选择咨询邀请人
 */
public class SelectConsultPersonActivity extends BaseActivity {

    /**
     * Horizontal strip of avatars for the people currently selected; checkResultList rebuilds it
     * and hides it while nothing is selected.
     */
    @ViewInject(R.id.ll_user_header)
    LinearLayout ll_user_header;

    /**
     * Every person loaded so far across all pages, in server order. The adapter is built on this
     * same list object, so the list is cleared and appended to in place rather than replaced.
     */
    private List<SelectPersonS> scpss = new ArrayList<>();
    /**
     * People the user has ticked, in the order they were ticked; tv_ok hands this list back.
     * Entries are the same objects held in scpss, so their isCheck flag mirrors membership here.
     */
    private List<SelectPersonS> resultPersonS = new ArrayList<>();

    @ViewInject(R.id.lv_select_consult_person)
    ListView lv_select_consult_person;
    /**
     * Last page number requested; getNetData increments it before sending, so the first request
     * asks for page 1.
     */
    private int page = 0;
    /**
     * Created on the first successful response and reused afterwards, so later pages only need
     * notifyDataSetChanged.
     */
    private SelectConsultAdapter mSelectAdapter;
    /**
     * Filter values read once from the Intent and sent unchanged with every page request.
     */
    private String profession;
    private String inprovince;
    private String searchField;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.select_consult_person);
    }

    @Override
    protected void addListener() {
        super.addListener();
        // The view next to the avatar strip starts hidden because nothing is selected yet;
        // checkResultList shows it again.
        findViewById(R.id.v).setVisibility(View.GONE);

        profession = getIntent().getStringExtra("profession");
        inprovince = getIntent().getStringExtra("inprovince");
        searchField = getIntent().getStringExtra("searchField");
        // Reset before the first load so the request goes out as page 1 and its response clears
        // any earlier rows.
        page = 0;
        getNetData();
        lv_select_consult_person.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                switch (i) {
                    case SCROLL_STATE_IDLE:
                        // 判断滚动到底部
                        int lastVisiblePosition = lv_select_consult_person.getLastVisiblePosition();
                        // The bottom is reached when the last visible row is the last loaded item;
                        // for example, with 20 items loaded, position 19 triggers the next page.
                        // This check runs only once scrolling has stopped, not on every scroll
                        // frame.
                        if (lastVisiblePosition == (scpss.size() - 1)) {
                            getNetData();
                        }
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

    private void getNetData() {
        RequestParams params = new RequestParams();
        // The token comes from stored settings, with an empty string when none is saved.
        params.addBodyParameter("token", app.getSetting().getString("token", ""));
        params.addBodyParameter("profession", profession);
        params.addBodyParameter("inprovince", inprovince);
        params.addBodyParameter("searchField", searchField);
        // Because of the pre-increment, the page number sent and the one the callback later
        // compares against are the same value.
        params.addBodyParameter("page", "" + (++page));
        newNetData("api/consult/inviteuser", params, new MyRequestCallBack(mActivity) {
            @Override
            public void success(String info_data) {
                // A response to page 1 replaces the list instead of adding to it.
                if (page == 1) {
                    scpss.clear();
                }
                try {
                    JSONArray jsonArray = new JSONArray(info_data);
                    // Each array element is turned back into a JSON string and mapped onto
                    // SelectPersonS one at a time.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        SelectPersonS scps = JsonUtils
                                .fromJson(jsonArray.get(i).toString(), SelectPersonS.class);
                        scpss.add(scps);
                    }
                    if (mSelectAdapter == null) {
                        mSelectAdapter = new SelectConsultAdapter(mActivity, scpss);
                        lv_select_consult_person.setAdapter(mSelectAdapter);
                    } else {
                        mSelectAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    // A malformed response is only logged; rows parsed before the error stay in
                    // the list, but the adapter is not refreshed for them.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void initDate() {

    }

    @Override
    @OnClick({R.id.tv_back, R.id.tv_ok})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                // Leaving by the back button never calls setResult, so the caller receives no
                // person list.
                outFinsh();
                break;
            case R.id.tv_ok:
                Intent data = new Intent();
                // The selected list is passed whole as a Serializable extra.
                data.putExtra("persons", (Serializable) resultPersonS);
                setResult(RESULT_OK, data);
                outFinsh();
                break;
        }
    }

    /**
     * Rebuilds the avatar strip from scratch on every selection change. All old avatars are
     * removed, and one CircleImageView sized by pid2px(…, 40) with a pid2px(…, 10) right margin is
     * added per selected person, in selection order. With an empty selection the strip and the
     * R.id.v view are hidden instead.
     */
    private void checkResultList() {
        MLog.e("选择" + resultPersonS.toString());
        if (resultPersonS.size() == 0) {
            ll_user_header.setVisibility(View.GONE);
            findViewById(R.id.v).setVisibility(View.GONE);
        } else {
            findViewById(R.id.v).setVisibility(View.VISIBLE);
            ll_user_header.setVisibility(View.VISIBLE);
            ll_user_header.removeAllViews();
            for (int i = 0; i < resultPersonS.size(); i++) {
                CircleImageView civ = new CircleImageView(mActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtil.pid2px(mActivity, 40), DensityUtil
                        .pid2px(mActivity, 40));
                params.rightMargin = DensityUtil.pid2px(mActivity, 10);
                // People with no avatar path get the bundled default picture; others load their
                // path with the -avatar suffix through the app's image loader.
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
     * Binds each SelectPersonS to a recycled row of item_select_consult_person, reusing view
     * lookups through a SelectHolder stored in the row's tag.
     */
    private class SelectConsultAdapter extends LVBaseAdapter<SelectPersonS> {


        public SelectConsultAdapter(Context context, List<SelectPersonS> list) {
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
                holder.iv_isV = (ImageView) convertView.findViewById(R.id.iv_isV);
                holder.tv_nikename = (TextView) convertView.findViewById(R.id.tv_nikename);
                holder.iv_sex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.tv_teacher = (TextView) convertView.findViewById(R.id.tv_teacher);
                holder.ll_lvoe = (LinearLayout) convertView.findViewById(R.id.ll_lvoe);
                holder.tv_location = (TextView) convertView.findViewById(R.id.tv_consult_location);
                holder.tv_order_count = (TextView) convertView.findViewById(R.id.tv_consult_order_count);

                convertView.setTag(holder);
            }
            // The listeners below are set again on every bind so that a recycled row acts on the
            // person it now shows, not on the one it last displayed.
            final SelectPersonS scps = list.get(position);
            app.getImageLoader().displayImage(scps.avatar_img + "-avatar", holder.civ_header);
            holder.civ_header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, SpaceActivity.class);
                    intent.putExtra("uid",scps.uid);
                    inActivity(intent,false);
                }
            });
            holder.tv_nikename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, SpaceActivity.class);
                    intent.putExtra("uid",scps.uid);
                    inActivity(intent,false);
                }
            });
            holder.tv_nikename.setText(scps.username);
            // iv_isV is shown only when m_level is exactly "1"; any other value hides it.
            if (scps.m_level.equals("1")) {
                holder.iv_isV.setVisibility(View.VISIBLE);
            } else {
                holder.iv_isV.setVisibility(View.GONE);
            }
            // Gender "0" selects icon_nv; every other value selects icon_nan.
            if (scps.gender.equals("0")) {
                holder.iv_sex.setImageResource(R.drawable.icon_nv);
            } else {
                holder.iv_sex.setImageResource(R.drawable.icon_nan);
            }
            holder.tv_teacher.setText(scps.profession);
            // An empty or null province shows 未知 instead.
            if (TextUtils.isEmpty(scps.inprovince)) {
                holder.tv_location.setText("未知");
            } else {
                holder.tv_location.setText(scps.inprovince);
            }
            // 多选按钮
            holder.cb_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click flips the item's own isCheck flag rather than reading the
                    // CheckBox, and keeps resultPersonS in step with it, so a person ticked,
                    // scrolled away and shown again is still ticked.
                    if (scps.isCheck) {
                        scps.isCheck = false;
                        resultPersonS.remove(scps);
                    } else {
                        resultPersonS.add(scps);
                        scps.isCheck = true;
                    }
                    checkResultList();
                }
            });
            // A recycled CheckBox keeps the previous row's state, so it is always set from
            // isCheck.
            if (scps.isCheck) {
                holder.cb_user.setChecked(true);
            } else {
                holder.cb_user.setChecked(false);
            }
            // Old interest tags from the row's previous person are cleared before new ones are
            // added.
            holder.ll_lvoe.removeAllViews();
            // Interests arrive as one comma-separated string, and empty pieces are skipped, so
            // "music,,art" gives two tags.
            String[] interests = scps.interest.split(",");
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
            return convertView;
        }
    }

    /**
     * Cached child views of one list row, stored as the row view's tag.
     */
    private class SelectHolder {
        public CheckBox cb_user;
        public CircleImageView civ_header;
        public ImageView iv_isV;
        public TextView tv_nikename;
        public ImageView iv_sex;
        public TextView tv_teacher;
        public LinearLayout ll_lvoe;
        public TextView tv_location;
        public TextView tv_order_count;
    }
}

/*
 * Shows one author's column of articles. The author arrives as a serialized IntellBean extra, and
 * initViews uses it to title the page, hide the submit action and request the column by uid. The
 * response string is posted through the Handler to the thread that created the activity. There,
 * bindHeader turns its "member" object into a profile header above the list, and showDatas appends
 * its "datas" array to items, which IntellAdapter renders. Tapping a row opens
 * IntellDetailsActivity with a web URL built from the stored token and the article id; tapping an
 * avatar opens SpaceActivity for that uid.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.IntellBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SpecialDetailsActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.iv_back)
    ImageView backButton;

    @ViewInject(R.id.tv_register)
    TextView submitView;

    @ViewInject(R.id.iv_info_null)
    LinearLayout emptyView;

    @ViewInject(R.id.lv_special)
    ListView listView;

    /**
     * adapter is created on the first successful response and reused afterwards; items is the same
     * list the adapter reads, so changes to it show after notifyDataSetChanged.
     */
    private IntellAdapter adapter;
    private List<IntellBean> items = new ArrayList<>();
    private int pageIndex = 0;
    /**
     * Set from the "author" extra in initViews; its username and uid are used without a null
     * check, so the activity must be started with that extra.
     */
    private IntellBean author;
    private Intent intent;
    /**
     * Parsed from each response's "member" object and used only for the header's avatar, name and
     * profession.
     */
    private IntellBean member;

    CircleImageView headerIcon;
    TextView headerName;
    TextView headerSummary;

    /**
     * Created during field initialisation with the no-argument constructor, so it binds to the
     * looper of the thread building the activity, the main thread; responses handed over here can
     * therefore update views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // The header is bound before the list so that, on the first response, it is
                    // added before showDatas calls setAdapter; ListView on older platform versions
                    // throws when a header is added after the adapter.
                    bindHeader((String) msg.obj);
                    showDatas((String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void initLayout(Bundle bodle) {
        setContentView(R.layout.specialdetails);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        super.initViews();
        intent = getIntent();
        // The cast assumes the caller put an IntellBean under "author".
        author = (IntellBean)intent.getSerializableExtra("author");

        titleView.setText(author.username + "的专栏");
        submitView.setText("投稿");
        // INVISIBLE keeps the view's layout space but hides it, so the text set above is never
        // seen and the view takes no taps.
        submitView.setVisibility(View.INVISIBLE);

        loadData(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // position 0 is the header view
                if(i>0) {
                    Intent intent = new Intent(context, IntellDetailsActivity.class);
                    // For the row at list position 1 this reads items.get(0); the URL is BASE_URL
                    // + "/boutique/view?token=<token>&id=<id>", with an empty token when none is
                    // stored in settings.
                    intent.putExtra("webUrl", ApiUrls.BASE_URL + "/boutique/view?token=" + app.getSetting().getString("token", "") + "&id=" + items.get(i-1).id);
                    intent.putExtra("intellBean", (Serializable) items.get(i-1));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Clears items first when isRefresh is true, then posts the author's uid to
     * /boutique/darenView. Each body parameter is also recorded as a "name=value" string in
     * params, and both go to sendRequest. Success only wraps the raw response in a what=100
     * Message; parsing happens later in the handler.
     */
    public void loadData(boolean isRefresh) {
        if(isRefresh) items.clear();
        RequestParams rp = new RequestParams(ApiUrls.getUrl("/boutique/darenView"));
        List<String> params = new ArrayList<String>();
        rp.addBodyParameter("uid",author.uid);
        params.add("uid=" + author.uid);
        sendRequest(rp, params, new HttpCallback(context,false,true){
            @Override
            public void success(String obj) {
                Message message = new Message();
                message.what = 100;
                message.obj = obj;
                handler.sendMessage(message);
            }

            @Override
            public void error(String obj) {
                // Errors get only HttpCallback's default handling, so the list and empty view keep
                // their previous state.
                super.error(obj);
            }
        });
    }

    /**
     * Inflates special_headerview, fills it from the parsed member and adds it as a ListView
     * header, which shifts row positions by one (see the item click listener). A malformed
     * response is caught and only logged, and no header is added.
     */
    private void bindHeader(String json) {
        try {
            JSONObject object = new JSONObject(json);
            member = JsonUtils.fromJson(object.optString("member"),IntellBean.class);
            View view = View.inflate(context, R.layout.special_headerview, null);
            headerIcon = (CircleImageView) view.findViewById(R.id.civ_usericon);
            headerName = (TextView) view.findViewById(R.id.tv_name);
            headerSummary = (TextView) view.findViewById(R.id.tv_summary);
            // The avatar is loaded only when a URL is present; otherwise the image view keeps what
            // its layout defines.
            if (!TextUtils.isEmpty(member.avatar_img)) {
                app.getImageLoader().displayImage(member.avatar_img, headerIcon);
            }
            headerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the uid from the intent's author, not from the parsed member.
                    startActivity(new Intent(context, SpaceActivity.class).putExtra("uid", author.uid));
                }
            });
            headerName.setText(member.username);
            headerSummary.setText(member.profession);
            listView.addHeaderView(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every element of the "datas" array to items. If "datas" is missing, optString gives
     * "" and new JSONArray("") throws, so the exception is logged and neither the adapter nor the
     * empty view is touched.
     */
    private void showDatas(String jsons) {
        try {
            JSONObject object = new JSONObject(jsons);
            JSONArray array = new JSONArray(object.optString("datas"));
            for(int i = 0; i < array.length(); i++) {
                items.add(JsonUtils.fromJson(array.get(i).toString(), IntellBean.class));
            }

            if(adapter == null) {
                adapter = new IntellAdapter(context, items);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // The empty view shows only when items holds no rows at all after appending.
            if(items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to both the back arrow and the title, but only the back arrow finishes the activity; a
     * tap on the title reaches the default branch and does nothing.
     */
    @Event({R.id.iv_back, R.id.tv_title})
    private void Onclick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Row adapter over items using a view holder: each new row is inflated and its child views are
     * looked up once, then stored as the tag and reused when the ListView recycles the row.
     */
    private class IntellAdapter extends BaseListAdapter<IntellBean> {

        public IntellAdapter(Context context, List<IntellBean> list) {
            super(context, list);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            IntellViewHolder holder;
            if(view == null) {
                view = View.inflate(SpecialDetailsActivity.this.context, R.layout.item_intell, null);
                holder = new IntellViewHolder();
                holder.mainPic = (ImageView) view.findViewById(R.id.iv_mainpic);
                holder.userIcon = (CircleImageView) view.findViewById(R.id.civ_usericon);
                holder.problemView = (TextView) view.findViewById(R.id.tv_problem);
                holder.contentLayout = (RelativeLayout) view.findViewById(R.id.rl_intell_content);
                holder.contentView = (TextView) view.findViewById(R.id.tv_intell_content);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.hotView = (TextView) view.findViewById(R.id.tv_hot);
                view.setTag(holder);
            } else {
                holder = (IntellViewHolder) view.getTag();
            }

            final IntellBean intell = list.get(i);

            // Reattached on every bind, so a recycled row opens the space of the item it currently
            // shows, not the one it was first built for.
            holder.userIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SpecialDetailsActivity.this.context, SpaceActivity.class);
                    intent.putExtra("uid", intell.uid);
                    startActivity(intent);
                }
            });

            // When the cover URL is empty, nothing is loaded, so a recycled row can keep an earlier
            // cover. An empty avatar URL shows the default picture.
            if (!TextUtils.isEmpty(intell.cover))
                app.getImageLoader().displayImage(intell.cover, holder.mainPic);

            if (!TextUtils.isEmpty(intell.avatar_img))
                app.getImageLoader().displayImage(intell.avatar_img, holder.userIcon);
            else
                holder.userIcon.setImageResource(R.drawable.default_user_img);

            // Hides the whole summary block when there is no summary, so such rows collapse
            // instead of showing an empty area.
            if (TextUtils.isEmpty(intell.summary)) {
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);
            }
            holder.nameView.setText(intell.username);
            holder.problemView.setText(intell.subject);
            holder.contentView.setText(intell.summary);
            // viewnum follows the label "热度 "; for a viewnum of 35 the row shows "热度 35".
            holder.hotView.setText("热度 " + intell.viewnum);

            return view;
        }
    }

    /**
     * Holds the child views of one item_intell row so getView avoids repeated findViewById calls.
     */
    private class IntellViewHolder {
        public ImageView mainPic;
        public CircleImageView userIcon;
        public TextView problemView;
        public RelativeLayout contentLayout;
        public TextView contentView;
        public TextView nameView;
        public TextView hotView;
    }
}

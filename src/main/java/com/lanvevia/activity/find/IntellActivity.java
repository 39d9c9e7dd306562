/*
 * Shows a pull-to-refresh, paged list of knowledge entries in one of two modes, chosen by the
 * launching intent's "uid" extra. With a uid it lists that user's entries. Otherwise it lists all
 * entries, optionally filtered by a keyword and category from the search screen, under a
 * horizontal row of expert authors. Network callbacks post the raw JSON to a main-thread Handler,
 * which parses it into the shared beans and authors lists that the adapter, click handlers and
 * header views all read. The page counter and beans list are reset together on refresh and grow on
 * each load-more, and list positions are offset by the header views the list holds.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.activity.consult.ConsultSearchActivity;
import com.lanvevia.activity.my.MyIntellActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.IntellBean;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class IntellActivity extends BaseActivity {
    /**
     * Request code for the search screen; onActivityResult reacts only to this code, and only when
     * the result is RESULT_OK.
     */
    private static final int REQUEST_CODE_SEARCH = 51;
    @ViewInject(R.id.lv_intell_detail)
    PullToRefreshListView listView;
    @ViewInject(R.id.iv_search_null)
    ImageView searchNullImage;
    @ViewInject(R.id.iv_info_null)
    ImageView infoNullImage;
    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.rl_scan)
    RelativeLayout scanLayout;
    @ViewInject(R.id.tv_publish_intell)
    TextView publishButton;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_title1)
    TextView subtitleView;
    /**
     * Row of author cells inside the inflated header; stays null until the first non-empty expert
     * response, after which addAuthorHeaders fills it.
     */
    LinearLayout headerLayout;
    private Intent intent;
    private int unusedCount = 0;
    private IntellAdapter adapter;
    /**
     * Size of beans before the latest page was appended, so onListLoaded can tell whether the page
     * added anything.
     */
    private int previousSize = 0;
    private boolean noMoreData;
    /**
     * The same list instance is handed to the adapter, so clearing or appending here and then
     * calling notifyDataSetChanged updates the rows without building a new adapter.
     */
    private List<IntellBean> beans = new ArrayList<>();
    private List<IntellBean> authors = new ArrayList<>();
    /**
     * Number of the last requested page; the loaders set it to 0 on refresh and pre-increment it,
     * so the first request sends page=1 and the next load-more sends page=2.
     */
    private int page = 0;
    /**
     * Non-empty only when the activity was opened with a "uid" extra; every mode check in this
     * class tests this field.
     */
    private String targetUid;
    /**
     * Search filters are sent to boutique/lists only when non-empty; they are set from the search
     * result and cleared by pull-to-refresh and by tapping the empty-result image.
     */
    private String keyword;
    private String categoryId;
    /**
     * Bound to the thread that created the activity, so parsing and view changes for both
     * responses run there rather than in the network callbacks. Message 100 carries a page of
     * entries, message 200 the expert list.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 100:
                    onListLoaded((String) msg.obj);
                    break;
                case 200:
                    try {
                        JSONArray array = new JSONArray((String) msg.obj);
                        for (int i = 0; i < array.length(); i++) {
                            // Authors accumulate here; nothing in this class clears the list.
                            authors.add(JsonUtils.fromJson(array.get(i).toString(), IntellBean.class));
                        }
                        // The header is added only when there is at least one author, and from
                        // then on item positions shift by one more; the item click handler checks
                        // authors.size() for the same reason.
                        if (authors.size() != 0) {
                            View view = View.inflate(context, R.layout.special_author_headerview, null);
                            headerLayout = (LinearLayout) view.findViewById(R.id.ll_special_header);
                            listView.getRefreshableView().addHeaderView(view);
                            addAuthorHeaders();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.intell_addknowledge);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        intent = getIntent();
        targetUid = intent.getStringExtra("uid");
        if (!TextUtils.isEmpty(targetUid)) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                    .MATCH_PARENT);
            // Converts 10 dp to pixels with rounding; for example, density 3.0 gives (int)(0.5 +
            // 30) = 30 px of top margin.
            params.setMargins(0, (int) (0.5F + context.getResources().getDisplayMetrics().density * 10),
                0, 0);
            listView.setLayoutParams(params);
            // User mode hides publishing, the main title and the search bar, and titles the page
            // with the passed username followed by "的知识".
            publishButton.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            scanLayout.setVisibility(View.GONE);
            subtitleView.setText(intent.getStringExtra("username")+"的知识");
            loadSpaceList(true);
        } else {
            publishButton.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.INVISIBLE);
            scanLayout.setVisibility(View.VISIBLE);
            // The expert request and the first page request run independently, so the author
            // header may be added before or after the first rows arrive.
            loadExpertList();  // 专家列表
            loadBoutiqueList(true);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh list keeps its own header at position 0, and the author
                // header takes position 1 when present. With authors, position 2 maps to beans[0];
                // without them, position 1 does. A negative index means a header was tapped.
                int index = position - (authors.size() != 0 ? 2 : 1);
                if (index < 0) {
                    return;
                }
                Intent intent = new Intent(context, IntellDetailsActivity.class);
                if (authors.size() != 0) {
                    // The detail URL carries the stored token (an empty string if none is saved)
                    // and the entry id; the bean itself is passed along too.
                    intent.putExtra("webUrl", ApiUrls.BASE_URL + "/boutique/view?token=" + app.getSetting()
                        .getString("token", "") + "&id=" + beans.get(position - 2).id);
                    intent.putExtra("intellBean", (Serializable) beans.get(position - 2));
                } else {
                    intent.putExtra("webUrl", ApiUrls.BASE_URL + "/boutique/view?token=" + app.getSetting()
                        .getString("token", "") + "&id=" + beans.get(position - 1).id);
                    intent.putExtra("intellBean", (Serializable) beans.get(position - 1));
                }
                startActivity(intent);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time in abbreviated form before
                // reloading.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                    System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME |
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                if (!TextUtils.isEmpty(targetUid)) {
                    loadSpaceList(true);
                } else {
                    // Refresh in the general mode drops any search filter, so the full list comes
                    // back from page 1.
                    keyword = "";
                    categoryId = "";
                    loadBoutiqueList(true);
                }
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Reaching the end requests the next page in the current mode, keeping the current
                // filters.
                if (!TextUtils.isEmpty(targetUid)) {
                    loadSpaceList(false);
                } else {
                    loadBoutiqueList(false);
                }
            }
        });
    }

    private void loadBoutiqueList(boolean refresh) {
        // Clearing and notifying before the request empties the visible list at once; the new
        // results then start from page 1.
        if (refresh) {
            page = 0;
            beans.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("boutique/lists"));
        // Each name=value pair added to the body is also collected here, in the same order, and
        // handed to sendRequest along with the params.
        List <String> sign = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)){
            params.addBodyParameter("keyword", keyword);
            sign.add("keyword="+keyword);
        }
        if (!TextUtils.isEmpty(categoryId)){
            params.addBodyParameter("cateid", categoryId);
            sign.add("cateid="+categoryId);
        }
        // The pre-increment happens before the value is read, so the body and the sign list both
        // carry the new page number.
        params.addBodyParameter("page", "" + ++ page);
        sign.add("page=" + page);
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String obj) {
                // Both outcomes end the refresh animation; on success the JSON is also handed to
                // the handler as message 100 rather than parsed here.
                listView.onRefreshComplete();
                listView.setEnabled(true);
                Message message = new Message();
                message.what = 100;
                message.obj = obj;
                handler.sendMessage(message);
            }

            @Override
            public void error(String s) {
                super.error(s);
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Follows the same paging and refresh rules as loadBoutiqueList, but requests the user's own
     * list, filtered by targetUid instead of keyword or category.
     */
    private void loadSpaceList(boolean refresh) {
        if (refresh) {
            page = 0;
            beans.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        String url = ApiUrls.getUrl("boutique/space_bou_list");
        RequestParams params = new RequestParams(url);
        List <String> sign = new ArrayList<>();
        params.addBodyParameter("page", "" + ++ page);
        sign.add("page=" + page);
        if (!TextUtils.isEmpty(targetUid)) {
            params.addBodyParameter("uid", targetUid);
            sign.add("uid=" + targetUid);
        }
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String obj) {
                listView.onRefreshComplete();
                listView.setEnabled(true);
                Message message = new Message();
                message.what = 100;
                message.obj = obj;
                handler.sendMessage(message);
            }

            @Override
            public void error(String s) {
                super.error(s);
                listView.onRefreshComplete();
            }
        });
    }
    /**
     * 专家列表
     */
    private void loadExpertList() {
        // Sends no parameters; a successful result goes to the handler as message 200, and an
        // error leaves the author header out.
        String url = ApiUrls.getUrl("Boutique/darenList");
        RequestParams params = new RequestParams(url);
        List <String> sign = new ArrayList<>();
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String obj) {
                Message message = new Message();
                message.what = 200;
                message.obj = obj;
                handler.sendMessage(message);
            }

            @Override
            public void error(String s) {
                super.error(s);
            }
        });
    }

    /**
     * Appends one page to beans and updates the list and the empty-state images. A page that adds
     * nothing sets noMoreData; for example, 20 rows before and 20 after. The adapter is created
     * with the first page and only notified afterwards.
     */
    private void onListLoaded(String obj) {
        previousSize = beans.size();
        try {
            JSONArray array = new JSONArray(obj);
            for (int i = 0; i < array.length(); i++) {
                beans.add(JsonUtils.fromJson(array.get(i).toString(), IntellBean.class));
            }

            if (previousSize == beans.size()){
                noMoreData = true;
            } else {
                noMoreData = false;
            }

            if (adapter == null) {
                adapter = new IntellAdapter(context, beans);
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // In user mode the "no info" image shows only when the first page came back empty. In
            // the general mode the "no result" image shows whenever beans is empty, which can
            // follow a search with no matches.
            if (!TextUtils.isEmpty(targetUid)){
                if (beans.size() == 0 && page == 1){
                    infoNullImage.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    infoNullImage.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            } else {
                if (beans.size() == 0){
                    searchNullImage.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                } else {
                    searchNullImage.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            // A malformed response keeps any entries appended before the failure in beans, but
            // skips the adapter and visibility updates.
            e.printStackTrace();
        }
    }

    /**
     * Builds one 57 by 102 cell per author, sized through DensityUtil.pid2px with a 22-unit right
     * margin, showing the avatar or the default image and the username.
     */
    private void addAuthorHeaders() {
        for (int i = 0; i < authors.size(); i ++) {
            View view = View.inflate(context, R.layout.item_special_author, null);
            final CircleImageView avator = (CircleImageView) view.findViewById(R.id.civ_usericon);
            TextView name = (TextView) view.findViewById(R.id.tv_name);
            LinearLayout.LayoutParams params = new LinearLayout.
                LayoutParams(DensityUtil.pid2px(context, 57), DensityUtil.pid2px(context, 102));
            params.rightMargin = DensityUtil.pid2px(context, 22);
            if (!TextUtils.isEmpty(authors.get(i).avatar_img)) {
                app.getImageLoader().displayImage(authors.get(i).avatar_img, avator);
                avator.setTag(i);
            } else {
                avator.setImageDrawable(getResources().getDrawable(R.drawable.default_user_img));
            }
            name.setText(authors.get(i).username);
            headerLayout.addView(view, params);
        }
        // Each child is tagged with its index, and a click opens SpecialDetailsActivity with the
        // author at that index, so the children and authors must stay in the same order.
        for (int i = 0; i < headerLayout.getChildCount(); i ++) {
            final View child = headerLayout.getChildAt(i);
            child.setTag(i);
            child.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SpecialDetailsActivity.class);
                    intent.putExtra("author", (Serializable) authors.get((int)child.getTag()));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * xUtils routes clicks on these view ids to this method through the Event annotation.
     */
    @Event({R.id.iv_back, R.id.tv_publish_intell, R.id.tv_title, R.id.rl_scan, R.id.iv_search_null})
    private void Onclick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_title:
                startActivity(new Intent(context, WebActivity.class).putExtra("webUrl", ApiUrls.WEB_URL + "portal/page/zzs"));
                break;
            case R.id.tv_publish_intell:
                // Publishing opens only after isLogin() passes.
                if (isLogin()){
                    startActivity(new Intent(context, MyIntellActivity.class));
                }
                break;
            case R.id.rl_scan:
                // The search screen's answer comes back through onActivityResult under
                // REQUEST_CODE_SEARCH.
                startActivityForResult(new Intent(context, ConsultSearchActivity.class), REQUEST_CODE_SEARCH);
                break;
            case R.id.iv_search_null:
                // Tapping the empty-result image clears the filters and reloads from page 1.
                keyword = "";
                categoryId = "";
                loadBoutiqueList(true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SEARCH:
                    // The search screen returns the category under "type" and the text under
                    // "search"; an empty value is simply left out of the next request.
                    categoryId = data.getStringExtra("type");
                    keyword = data.getStringExtra("search");
                    loadBoutiqueList(true);
                    break;
            }
        }
    }

    /**
     * Binds each IntellBean to a row of item_intell, reading from the same beans list the activity
     * fills.
     */
    private class IntellAdapter extends BaseListAdapter<IntellBean> {

        public IntellAdapter(Context context, List<IntellBean> beans) {
            super(context, beans);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the layout and caches its views in a ViewHolder; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                convertView = View.inflate(IntellActivity.this.context, R.layout.item_intell, null);
                holder = new ViewHolder(); {
                    holder.pic = (ImageView) convertView.findViewById(R.id.iv_mainpic);
                    holder.avatar = (CircleImageView) convertView.findViewById(R.id.civ_usericon);
                    holder.problem = (TextView) convertView.findViewById(R.id.tv_problem);
                    holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_intell_content);
                    holder.content = (TextView) convertView.findViewById(R.id.tv_intell_content);
                    holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                    holder.hot = (TextView) convertView.findViewById(R.id.tv_hot);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final IntellBean bean = list.get(position);
            // The listener is set again on every bind because a recycled row may have shown a
            // different bean; it opens SpaceActivity for this bean's uid.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(IntellActivity.this.context, SpaceActivity.class);
                    intent.putExtra("uid", bean.uid);
                    startActivity(intent);
                }
            });
            if (!TextUtils.isEmpty(bean.cover)){
                app.getImageLoader().displayImage(bean.cover, holder.pic);
            }
            // In user mode every row belongs to the same author, so the name and avatar are
            // hidden; INVISIBLE keeps their space in the row layout.
            if (!TextUtils.isEmpty(targetUid)){
                holder.name.setVisibility(View.INVISIBLE);
                holder.avatar.setVisibility(View.INVISIBLE);
            } else {
                holder.name.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(bean.avatar_img)){
                app.getImageLoader().displayImage(bean.avatar_img, holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.default_user_img);
            }
            // The summary block is hidden when the bean has no summary and shown again otherwise,
            // since a recycled row may carry the other state.
            if (TextUtils.isEmpty(bean.summary)){
                holder.contentLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setVisibility(View.VISIBLE);
            }
            holder.name.setText(bean.username);
            holder.problem.setText(bean.subject);
            holder.content.setText(bean.summary);
            holder.hot.setText("热度 "+bean.viewnum);

            return convertView;
        }
    }

    /**
     * Cached child views of one item_intell row, stored in the row's tag by the adapter.
     */
    private class ViewHolder {
        private ImageView pic;
        private CircleImageView avatar;
        private TextView problem;
        private RelativeLayout contentLayout;
        private TextView content;
        private TextView name;
        private TextView hot;
    }
}

/*
 * Lists members for a category whose URL-encoded "title", "sign" and "url" arrive as extras, with
 * a search bar added as a list header. Paging is driven by pull-to-refresh and by reaching the
 * last row. loadList is the single loading path: it resets or advances page, posts keyword, sign
 * and page to member/goddess_list and appends the returned JSON array to girls, which GirlAdapter
 * renders. Tapping a row opens SpaceActivity for a result, and onActivityResult writes the
 * returned follow state back into that row. Each row's follow button sends a follow or unfollow
 * request and flips the row's flag locally.
 */
package com.lanvevia.activity.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SuperGirlActivity extends BaseActivity {

    @ViewInject(R.id.tv_title)
    TextView titleView;

    @ViewInject(R.id.lv_super_girl)
    PullToRefreshListView listView;
    /**
     * girls is only changed in place (cleared or appended), so the adapter created on the first
     * response keeps seeing current data.
     */
    private GirlAdapter adapter;
    private ArrayList<AddressBook> girls = new ArrayList<AddressBook>();
    /**
     * Holds the last page requested. It is reset to 0 on refresh and pre-incremented before each
     * request, so a refresh asks for page 1 and each later load asks for the next page.
     */
    private int page = 0;
    private EditText searchEdit;
    private ImageView searchButton;
    /**
     * loading is set when a request starts and cleared once a response has been parsed or has
     * failed to parse. Only the search button checks it.
     */
    private boolean loading;
    /**
     * sign is sent with every list request; baseUrl prefixes the invite page URL built in
     * GirlAdapter.
     */
    private String sign;
    private String baseUrl;
    /**
     * Index into girls of the last tapped row, kept so onActivityResult knows which entry the
     * returned follow state belongs to.
     */
    private int clickedPosition;
    private static final int REQUEST_CODE = 20;

    @Override
    protected void initLayout(Bundle bundle) {
        setContentView(R.layout.super_girl);
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("");
        // The extras arrive URL-encoded and are decoded with the one-argument URLDecoder.decode,
        // which uses the platform default charset.
        titleView.setText(URLDecoder.decode(getIntent().getStringExtra("title")));
        sign = URLDecoder.decode(getIntent().getStringExtra("sign"));
        baseUrl = URLDecoder.decode(getIntent().getStringExtra("url"));

        // The search bar reuses the one_fragment_scan layout and is added as a header of the inner
        // ListView, so it scrolls with the list and takes a row position.
        View view = View.inflate(context, R.layout.one_fragment_scan, null);
        searchEdit = (EditText) view.findViewById(R.id.et_scan);
        searchButton = (ImageView) view.findViewById(R.id.iv_scan);
        searchEdit.setHint("搜索");
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A search starts a fresh first-page load with the trimmed text; while a previous
                // load is still being handled, a toast is shown instead.
                if(!loading)
                    loadList(true, searchEdit.getText().toString().trim());
                else
                    app.toast("请勿频繁操作");
            }
        });
        ((ListView)listView.getRefreshableView()).addHeaderView(view);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // On each pull, the pull header's "last updated" label is set to the current date
                // and time in abbreviated form.
                String label = DateUtils.formatDateTime(getApplicationContext(), System
                        .currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Clearing the search text first means the following load sends no keyword, so a
                // pull always returns to the unfiltered list.
                searchEdit.setText("");
                loadList(true, searchEdit.getText().toString().trim());
            }

        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging reuses the current search text, so after a search the next pages continue
                // that same search.
                loadList(false, TextUtils.isEmpty(searchEdit.getText().toString()) ? "" : searchEdit.getText().toString());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // two header rows: the refresh header and the search bar
                clickedPosition = position - 2;
                // Started for a result with REQUEST_CODE so the follow state can be read back.
                // When isLogin() is false nothing opens, though clickedPosition has already been
                // updated.
                if(isLogin()){
                    startActivityForResult(new Intent(context,
                            SpaceActivity.class).putExtra("uid", girls.get(position - 2).uid), REQUEST_CODE);
                }
            }
        });

        loadList(true, "");
    }

    /**
     * synchronized on the activity, so two calls cannot interleave their reset of girls and page.
     * A refresh clears girls and notifies the adapter at once, so old rows disappear before the
     * response arrives. Each parameter goes into the request body and, as "name=value", into
     * params for sendRequest; keyword is added only when it is non-empty.
     */
    private synchronized void loadList(boolean refresh, String keyword) {
        loading = true;
        if(refresh){
            girls.clear();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
            page = 0;
        }
        RequestParams rp = new RequestParams(ApiUrls.getUrl("member/goddess_list"));
        List<String> params = new ArrayList<String>();
        if(!TextUtils.isEmpty(keyword)){
            rp.addBodyParameter("keyword", keyword);
            params.add("keyword=" + keyword);
        }
        rp.addBodyParameter("sign", sign);
        params.add("sign=" + sign);
        // After a refresh page is 0, so this sends page=1 and leaves page at 1; the next last-row
        // load then sends page=2.
        rp.addBodyParameter("page", (++page) + "");
        params.add("page=" + page);
        sendRequest(rp, params, new HttpCallback(context, false, true) {

            @Override
            public void success(String json) {
                try {
                    // The response body itself must be a JSON array of member objects; each
                    // element is parsed into an AddressBook and appended in order.
                    JSONArray array = new JSONArray(json);
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        AddressBook book = JsonUtils.fromJson(array.getString(i), AddressBook.class);
                        girls.add(book);
                    }
                    if(adapter == null){
                        adapter = new GirlAdapter(SuperGirlActivity.this.context, girls);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // loading is cleared after a JSON error too.
                    listView.onRefreshComplete();
                    loading = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    listView.onRefreshComplete();
                    loading = false;
                }
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE:
                    // Uses the position saved at click time; the "isFollowed" extra defaults to
                    // false when absent, and the row is redrawn with the new label.
                    girls.get(clickedPosition).is_followed = data.getBooleanExtra("isFollowed", false);
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void initData() {

    }

    /**
     * Only the back arrow is registered, and it finishes the activity.
     */
    @Event(value = {R.id.iv_back})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Row adapter for girls without a view holder: a row is inflated only when no recycled view is
     * passed in, but its child views are looked up again on every bind.
     */
    private class GirlAdapter extends BaseListAdapter<AddressBook>{

        public GirlAdapter(Context context, List<AddressBook> list) {
            super(context, list);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            if(view == null){
                view = View.inflate(SuperGirlActivity.this.context, R.layout.item_super_girl, null);
            }

            ImageView ivBg = (ImageView) view.findViewById(R.id.iv_bg);
            TextView tvUsername = (TextView) view.findViewById(R.id.tv_username);
            TextView tvAttention = (TextView) view.findViewById(R.id.tv_attention);
            ImageView ivShiming = (ImageView) view.findViewById(R.id.iv_shiming);
            TextView tvCharm = (TextView) view.findViewById(R.id.tv_charm);
            TextView tvInvite = (TextView) view.findViewById(R.id.tv_invite);

            final AddressBook book = list.get(position);

            app.getImageLoader().displayImage(book.bgimg, ivBg);

            if(book.is_followed){
                tvAttention.setText("已关注");
            } else {
                tvAttention.setText("关注");
            }
            tvUsername.setText(book.username);
            if(book.realstatus){
                ivShiming.setVisibility(View.VISIBLE);
            } else{
                ivShiming.setVisibility(View.GONE);
            }
            tvCharm.setText(book.score);
            // Invite opens WebActivity at baseUrl + "/uid/" + uid + "/yet/1"; for uid 42 the path
            // ends in "/uid/42/yet/1".
            tvInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(SuperGirlActivity.this.context, WebActivity.class).putExtra("webUrl", baseUrl + "/uid/" + list.get(position).uid + "/yet/1"));
                }
            });

            // A member's own row hides the follow button, and the click handler below checks isMe
            // again.
            if(book.isMe){
                tvAttention.setVisibility(View.GONE);
            } else{
                tvAttention.setVisibility(View.VISIBLE);
            }

            // Toggles following: when is_followed is false it posts fid to Group/addFollower,
            // otherwise to Group/exitFollower; fid is left out when uid is empty.
            tvAttention.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!book.isMe) {
                        if (!book.is_followed) {
                            RequestParams rp = new RequestParams(ApiUrls.getUrl("Group/addFollower"));
                            List<String> params = new ArrayList<>();
                            if (!TextUtils.isEmpty(book.uid)) {
                                rp.addBodyParameter("fid", book.uid);
                                params.add("fid=" + book.uid);
                            }
                            sendRequest(rp, params, new HttpCallback(SuperGirlActivity.this.context, false, true) {
                                @Override
                                public void success(String json) {

                                }
                            });
                            // The toast and the flag change happen right after the request is
                            // sent, not in success, so the row shows the new state whatever the
                            // server answers.
                            app.toast("关注成功");
                            girls.get(position).is_followed = true;
                            adapter.notifyDataSetChanged();
                        } else {
                            RequestParams rp = new RequestParams(ApiUrls.getUrl("Group/exitFollower"));
                            List<String> params = new ArrayList<>();
                            if (!TextUtils.isEmpty(book.uid)) {
                                rp.addBodyParameter("fid", book.uid);
                                params.add("fid=" + book.uid);
                            }
                            sendRequest(rp, params, new HttpCallback(SuperGirlActivity.this.context, false, true) {
                                @Override
                                public void success(String json) {
                                }
                            });
                            app.toast("取消关注");
                            // Mirrors the follow branch: the flag is cleared locally and the row
                            // redrawn without waiting for the exitFollower response.
                            girls.get(position).is_followed = false;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            return view;
        }
    }
}

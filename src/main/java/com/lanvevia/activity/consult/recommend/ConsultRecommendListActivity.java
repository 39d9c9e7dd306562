/*
 * Shows people the user can recommend for a consultation, lets the user pick some, and submits
 * their ids. The intent extra "recomtype" picks the source. "1" loads a paged friend list from
 * Member/discovery. Any other value loads the user's phone-contact friends from utils/myGphFriends
 * and merges them with contacts stored in the local database. Network callbacks fill displayList
 * and post message 100, which runs refreshView on the handler. Picked people are kept in
 * selectedList and shown as chips in headerLayout; the two are added and removed together, so the
 * code relies on index i of one matching index i of the other.
 */
package com.lanvevia.activity.consult.recommend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.utils.DensityUtil;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.widght.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ConsultRecommendListActivity extends BaseActivity {
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_register)
    TextView registerView;
    @ViewInject(R.id.et_search)
    EditText searchInput;
    @ViewInject(R.id.iv_search)
    ImageView searchIcon;
    @ViewInject(R.id.iv_search_null)
    ImageView searchNullView;
    @ViewInject(R.id.lv_consult_recom_list)
    PullToRefreshListView listView;
    @ViewInject(R.id.ll_recommend_header)
    LinearLayout headerLayout;
    @ViewInject(R.id.iv_back)
    ImageView backView;

    /**
     * An empty searchKeyword means no filter is sent; consultId is sent as "cid"; entries whose id
     * equals myUid are dropped from results; tagUrl is appended to the SMS invite text.
     */
    private String searchKeyword, consultId, myUid, tagUrl;
    // 加载的页数控制
    private int pageNo, sizeBeforeLoad;
    /** 是否加载完所有 */
    private boolean allLoaded = false;
    /**
     * The adapter is built on this same list object, so clearing or adding here and calling
     * notifyDataSetChanged is how rows change.
     */
    private List<AddressBook> displayList = new ArrayList<>();
    /**
     * Holds the people whose chips are shown in headerLayout, in the same order as the chip views.
     */
    private List<AddressBook> selectedList = new ArrayList<>();
    /**
     * Filled from the database once; mergeContacts removes phone-matched entries from this list
     * itself, so later merges start from what is left.
     */
    private List<AddressBook> cachedContacts = new ArrayList<>();
    private RecommendAdapter adapter;

    /**
     * Caches a row's child views in the row's tag so a recycled convertView skips the findViewById
     * calls.
     */
    private class ViewHolder {
        CircleImageView avatarView;
        TextView nameView, detailsView, masterTypeView, phoneView, phoneInviteView;
        ImageView genderIcon, verifiedIcon;
        LinearLayout consultLayout;
        CheckBox selectCheck;
    }

    @Override protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.consult_recommend_list);
    }

    @Override protected void initEvent() {

    }

    @Override protected void initData() {
        super.initData();
        // INVISIBLE rather than GONE keeps the view's space in the title bar while hiding it.
        registerView.setVisibility(View.INVISIBLE);
        consultId = getIntent().getStringExtra("cid");
        myUid = getIntent().getStringExtra("uid");
        tagUrl = getIntent().getStringExtra("tagurl");
        // "1" selects the paged server friend list; any other value selects contact friends plus
        // local contacts, which load in one request with no paging.
        if (getIntent().getStringExtra("recomtype").equals("1")) {
            titleView.setText("引荐星桥好友");
            loadFriends(true);
        } else {
            titleView.setText("引荐通讯录好友");
            loadMyGphFriends();
        }
        //进入下拉列表刷新模式
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            // Pull-to-refresh drops any active search and reloads from the start in the current
            // mode.
            @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {//下拉刷新
                String label;
                // Builds the "last updated" label from the current time with abbreviated date and
                // time.
                label = DateUtils.formatDateTime(getApplicationContext(), System
                    .currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils
                    .FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                searchKeyword = "";
                if (getIntent().getStringExtra("recomtype").equals("1")) {
                    loadFriends(true);
                } else {
                    loadMyGphFriends();
                }
            }
        });
        //滚动到最后一个item的处理
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            // Only mode "1" pages, and it stops once a page adds no rows, which sets allLoaded.
            @Override public void onLastItemVisible() {
                if (!allLoaded) {
                    // Paging keeps the current keyword, so pages loaded after a search stay filtered.
                    if (getIntent().getStringExtra("recomtype").equals("1")) {
                        loadFriends(false);
                    }
                }
            }
        });

    }


    /**
     * 加载好友列表
     */
    private void loadFriends(final Boolean reset) {
        // A reset sets pageNo to 0 so the pre-increment below asks for page 1, and clears rows at
        // once so stale results are not shown during the request.
        if (reset) {
            pageNo = 0;
            displayList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The size before this page is kept so the callback can tell whether the page added
        // anything. Example: 20 rows before and a response holding only the user's own entry
        // leaves 20, so allLoaded becomes true.
        sizeBeforeLoad = displayList.size();
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/discovery"));
        // Each body parameter is also recorded as a "key=value" string, and both are passed to
        // sendRequest together. The two must stay in step whenever a parameter is added or
        // removed.
        final List<String> sortedKeyAndValueList = new ArrayList<>();
        params.addBodyParameter("ctype", 5 + "");
        sortedKeyAndValueList.add("ctype=" + 5);
        params.addBodyParameter("cid", consultId);
        sortedKeyAndValueList.add("cid=" + consultId);
        if (!TextUtils.isEmpty(searchKeyword)) {
            params.addBodyParameter("searchField", searchKeyword);
            sortedKeyAndValueList.add("searchField=" + searchKeyword);
        }
        // pageNo is incremented before use, so the body parameter and the recorded "page=" string
        // carry the same number: 1 on a reset, 2 on the next scroll.
        params.addBodyParameter("page", "" + ++pageNo);
        sortedKeyAndValueList.add("page=" + pageNo);
        sendRequest(params, sortedKeyAndValueList, new HttpCallback(context) {
            @Override public void success(String t) {
                try {
                    JSONArray jsonArray = new JSONArray(t);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AddressBook ab = JsonUtils.fromJson(jsonArray.get(i).toString(), AddressBook.class);
                        // Copying account into phone lets removeSelectedBook and the binding code
                        // compare these entries by phone, like contact entries.
                        ab.phone = ab.account;
                        if (!ab.id.equals(myUid)) {
                            displayList.add(ab);
                        }
                    }
                    // allLoaded is recomputed from each page, so a search or reset that returns
                    // rows again allows paging.
                    if (sizeBeforeLoad == displayList.size()) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                    }
                    listView.onRefreshComplete();
                    // Message 100 makes the handler call refreshView, which rebuilds selection
                    // flags and shows or hides the empty view.
                    handler.sendEmptyMessage(100);
                } catch (JSONException e) {
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * 加载我的通讯录好友
     */
    private void loadMyGphFriends() {
        // Contact friends come back as one full list, so each call clears displayList and there is
        // no page counter.
        displayList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("utils/myGphFriends"));
        List<String> sortedKeyAndValueList = new ArrayList<>();
        if (!TextUtils.isEmpty(searchKeyword)) {
            params.addBodyParameter("keyword", searchKeyword);
            sortedKeyAndValueList.add("keyword=" + searchKeyword);
        }
        sendRequest(params, sortedKeyAndValueList, new HttpCallback(context) {
            @Override public void success(String t) {
                try {
                    JSONArray jsonArray = new JSONArray(t);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        AddressBook ab = JsonUtils.fromJson(jsonArray.get(i).toString(), AddressBook.class);
                        if (!ab.id.equals(myUid)) {
                            displayList.add(ab);
                        }
                    }
                    // Without a keyword, the server list is merged with local contacts. The
                    // database is read only when the cache is empty, and later refreshes reuse the
                    // cache.
                    if (TextUtils.isEmpty(searchKeyword)) {
                        if (cachedContacts.size() != 0) {
                            mergeContacts();
                        } else {
                            try {//读取本地数据库中的通讯录
                                cachedContacts = app.getDbManager().selector(AddressBook.class).findAll();
                                mergeContacts();
                            } catch (DbException e) {
                                app.toast("读取通讯录失败,请检查用户权限");
                                e.printStackTrace();
                                handler.sendEmptyMessage(-100);
                            }
                        }
                    } else {
                        // With a keyword, local contacts are matched by filterLocalContacts and
                        // appended after the server results.
                        filterLocalContacts();
                        handler.sendEmptyMessage(100);
                    }
                    listView.onRefreshComplete();
                } catch (JSONException e) {
                    listView.onRefreshComplete();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 1.网络获取的通讯录与本地数据库做对比.去除cachedContacts内存里重复的部分(显示通讯录)
     * 2.把剩下的本地通讯录加到网络通讯录的尾部.(显示通讯录)
     * 3.刷新列表
     **/
    private void mergeContacts() {
        //去除重复的通讯录
        for (int i = 0; i < displayList.size(); i++) {
            for (int j = 0; j < cachedContacts.size(); j++) {
                // Contacts are matched to server entries by phone only, and a server entry with an
                // empty phone matches nothing. After a removal, j-- rechecks the index that the
                // next contact shifted into, so two cached copies of one number are both removed.
                if (!TextUtils.isEmpty(displayList.get(i).phone) && displayList.get(i).phone
                    .equals(cachedContacts.get(j).phone)) {
                    cachedContacts.remove(j);
                    j--;
                }
            }
        }
        // The local contacts left over have no server match and go after the server entries; they
        // usually lack an id and render as SMS-invite rows.
        for (int i = 0; i < cachedContacts.size(); i++) {
            displayList.add(cachedContacts.get(i));
        }
        handler.sendEmptyMessage(100);
    }

    /**
     * 提交引荐
     */
    private void publishRecommend() {
        // Nothing is sent when no one is picked; a toast asks the user to choose someone.
        if (selectedList.size() == 0) {
            app.toast("一个引荐的人都没有,请确定您要引荐的人");
            return;
        }
        StringBuffer uids = new StringBuffer();
        for (int i = 0; i < selectedList.size(); i++) {
            // Ids are joined with commas and no trailing comma. Example: selected ids 7 and 9 give
            // "7,9" for to_uids.
            if (i == selectedList.size() - 1) {
                uids.append(selectedList.get(i).id);
            } else {
                uids.append(selectedList.get(i).id + ",");
            }
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("consult/recommend"));
        List<String> sortedKeyAndValueList = new ArrayList<>();
        params.addBodyParameter("cid", consultId);
        sortedKeyAndValueList.add("cid=" + consultId);
        params.addBodyParameter("to_uids", uids.toString());
        sortedKeyAndValueList.add("to_uids=" + uids.toString());
        sendRequest(params, sortedKeyAndValueList, new HttpCallback(context) {
            @Override public void success(String t) {
                // On success the screen closes, and the toast says recommending can be repeated.
                app.toast("引荐完成,引荐是不限次数的,您可以多次操作");
                finish();
            }
        });
    }

    /**
     * 刷新列表
     **/
    private void refreshView() {
        // Selection flags are restored before the adapter redraws, so reloaded rows for already
        // picked people show checked.
        syncSelectedState();
        // The adapter is created once around displayList; later refreshes only notify it.
        if (adapter == null) {
            adapter = new RecommendAdapter(context, displayList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // An empty result swaps the list for searchNullView, and tapping that view clears the
        // keyword and reloads.
        if (displayList.size() == 0) {
            searchNullView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            searchNullView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 筛选本地通讯录
     **/
    private void filterLocalContacts() {
        // Matching uses exact equality with the whole username, not a substring; searchKeyword is
        // non-empty whenever this runs.
        for (int i = 0; i < cachedContacts.size(); i++) {
            if (searchKeyword.equals(cachedContacts.get(i).username)) {
                displayList.add(cachedContacts.get(i));
            }
        }
    }

    /**
     * 添加已选定的人
     */
    private void addSelectedBook(final AddressBook ab) {
        // Builds a chip with the person's avatar or a default image and their username. Its size
        // and right margin are converted by DensityUtil.pid2px.
        View view = View.inflate(context, R.layout.item_special_author, null);
        CircleImageView imageView = (CircleImageView) view.findViewById(R.id.civ_usericon);
        TextView tv = (TextView) view.findViewById(R.id.tv_name);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(DensityUtil.pid2px(context, 57), DensityUtil
            .pid2px(context, 102));
        param.rightMargin = DensityUtil.pid2px(context, 22);
        if (!TextUtils.isEmpty(ab.avatar_img)) {
            app.getImageLoader().displayImage(ab.avatar_img, imageView);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.default_user_img));
        }
        tv.setText(ab.username);
        // The chip and the selectedList entry are both appended at the end, keeping their indexes
        // aligned. Listeners are then rebound so each chip's tag is its index.
        headerLayout.addView(view, param);
        selectedList.add(ab);
        bindRemoveListeners();
    }

    /**
     * 绑定移除选定监听
     */
    private void bindRemoveListeners() {
        // Every call re-tags all chips with their current index and replaces each chip's click
        // listener.
        for (int i = 0; i < headerLayout.getChildCount(); i++) {
            final View child = headerLayout.getChildAt(i);
            child.setTag(i);
            child.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    for (int j = 0; j < headerLayout.getChildCount(); j++) {
                        View v2 = headerLayout.getChildAt(j);
                        // Before removal, chips after the clicked one have their tag lowered by
                        // one, so tags keep matching selectedList indexes afterwards. Example:
                        // tags 0,1,2; clicking tag 1 turns the last chip's tag into 1.
                        if (j > (int) (child.getTag())) {
                            v2.setTag((int) (v2.getTag()) - 1);
                        }
                    }
                    for (int k = 0; k < displayList.size(); k++) {//解除view选中状态
                        // The selected entry is matched to list rows by id, or by phone when it
                        // has no id, and matching rows are unchecked.
                        if (!TextUtils.isEmpty(selectedList.get((int) child.getTag()).id)) {
                            if (selectedList.get((int) child.getTag()).id
                                .equals(displayList.get(k).id)) {
                                displayList.get(k).isSelect = false;
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (selectedList.get((int) child.getTag()).phone
                                .equals(displayList.get(k).phone)) {
                                displayList.get(k).isSelect = false;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // The chip is removed first, then the selectedList entry at the clicked chip's
                    // tag index.
                    headerLayout.removeView(child);
                    selectedList.remove(selectedList.get((int) child.getTag()));
                }
            });
        }
    }

    /**
     * 刷新数据时同步已选中的人
     **/
    private void syncSelectedState() {
        // Only sets flags to true, matching by non-empty id, so entries without an id are never
        // re-marked here.
        for (int i = 0; i < selectedList.size(); i++) {
            for (int j = 0; j < displayList.size(); j++) {
                if (!TextUtils.isEmpty(displayList.get(j).id) && selectedList.get(i).id
                    .equals(displayList.get(j).id)) {
                    displayList.get(j).isSelect = true;
                    MLog.e("--save name--" + displayList.get(j).username);
                }
            }
        }

    }

    /**
     * 删除选定的人
     */
    private void removeSelectedBook(AddressBook ab) {
        // Walks chips and selectedList with one shared index, matching by id, or by phone when the
        // selected entry has no id.
        for (int i = 0; i < headerLayout.getChildCount(); i++) {
            View v = headerLayout.getChildAt(i);
            if (!TextUtils.isEmpty(selectedList.get(i).id)) {
                if (ab.id.equals(selectedList.get(i).id)) {
                    headerLayout.removeView(v);
                    selectedList.remove(selectedList.get(i));
                }
            } else {
                if (ab.phone.equals(selectedList.get(i).phone)) {
                    headerLayout.removeView(v);
                    selectedList.remove(selectedList.get(i));
                }
            }
        }
        // Rebinding renumbers the tags of the remaining chips after removals.
        bindRemoveListeners();
    }

    /**
     * Acts on message 100 only; any other what value is ignored.
     */
    private Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    refreshView();
            }
        }
    };

    /**
     * 点击事件
     */
    @Event({R.id.iv_search_null, R.id.iv_search, R.id.iv_back,R.id.btn_activity_publishneed}) public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the empty-result image clears the search and reloads the current mode from
            // the start.
            case R.id.iv_search_null:
                searchKeyword = "";
                if (getIntent().getStringExtra("recomtype").equals("1")) {
                    loadFriends(true);
                } else {
                    loadMyGphFriends();
                }
                break;
            case R.id.iv_search://搜所
                // A blank or all-space query only shows a toast; a real query hides the keyboard,
                // is stored trimmed, and reloads from the start.
                if (!TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                        (INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchIcon.getWindowToken(), 0);
                    searchKeyword = searchInput.getText().toString().trim();
                    if (getIntent().getStringExtra("recomtype").equals("1")) {
                        loadFriends(true);
                    } else {
                        loadMyGphFriends();
                    }
                } else {
                    app.toast("请输入您要搜索的昵称");
                }
                break;
            case R.id.btn_activity_publishneed:
                publishRecommend();
                break;
            case R.id.iv_back:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Binds each AddressBook row, with one of two layouts depending on whether the entry has an
     * id.
     */
    private class RecommendAdapter extends BaseListAdapter<AddressBook> {

        public RecommendAdapter(Context context, List<AddressBook> list) {
            super(context, list);
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(ConsultRecommendListActivity.this.context, R.layout.item_consult_recomend, null);
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.civ_header);
                holder.genderIcon = (ImageView) convertView.findViewById(R.id.iv_gender);
                holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.iv_shiming);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_nikename);
                holder.detailsView = (TextView) convertView.findViewById(R.id.tv_details);
                holder.consultLayout = (LinearLayout) convertView.findViewById(R.id
                    .ll_consultrem);
                holder.masterTypeView = (TextView) convertView.findViewById(R.id.tv_mastertype);
                holder.phoneView = (TextView) convertView.findViewById(R.id.tv_phone);
                holder.phoneInviteView = (TextView) convertView.findViewById(R.id.tv_phoneinvinte);
                holder.selectCheck = (CheckBox) convertView.findViewById(R.id.cb_select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AddressBook book = list.get(position);
            // An entry without an id is a phone contact: the checkbox is hidden and the phone
            // number and invite link are shown.
            if (TextUtils.isEmpty(book.id)) {
                holder.selectCheck.setVisibility(View.GONE);
                holder.phoneInviteView.setVisibility(View.VISIBLE);
                holder.genderIcon.setVisibility(View.GONE);
                holder.detailsView.setVisibility(View.GONE);
                holder.phoneView.setVisibility(View.VISIBLE);
                holder.phoneInviteView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (!TextUtils.isEmpty(book.account)) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            // Opens an SMS composer addressed to the contact's account number,
                            // with a body that ends in tagUrl; an empty number only shows a toast.
                            intent.setData(Uri.parse("smsto:" + book.account));
                            intent.putExtra("sms_body", "Hi，我的朋友在星桥找人办事，我可以把你引荐给他么？打开链接查看详情\n" + tagUrl);
                            context.startActivity(intent);
                        } else {
                            app.toast("空号码");
                        }
                    }
                });
                holder.avatarView.setImageResource(R.drawable.default_avatar);
                holder.phoneView.setText(book.account);
            } else {
                holder.selectCheck.setVisibility(View.VISIBLE);
                holder.phoneInviteView.setVisibility(View.GONE);
                holder.genderIcon.setVisibility(View.VISIBLE);
                holder.detailsView.setVisibility(View.VISIBLE);
                holder.phoneView.setVisibility(View.GONE);
                // For entries with an id, tapping the avatar or the name opens SpaceActivity with
                // that id as "uid".
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(ConsultRecommendListActivity.this.context, SpaceActivity.class);
                        intent.putExtra("uid", book.id);
                        startActivity(intent);
                    }
                });
                holder.nameView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(ConsultRecommendListActivity.this.context, SpaceActivity.class);
                        intent.putExtra("uid", book.id);
                        startActivity(intent);
                    }
                });
                if (!TextUtils.isEmpty(book.avatar_img)) {
                    app.getImageLoader().displayImage(book.avatar_img, holder.avatarView);
                } else {
                    holder.avatarView.setImageResource(R.drawable.default_avatar);
                }
                if (!TextUtils.isEmpty(book.gender)) {
                    // Gender "0" gets icon_nv; any other non-empty value gets icon_nan.
                    if (book.gender.equals("0")) {
                        holder.genderIcon.setImageResource(R.drawable.icon_nv);
                    } else {
                        holder.genderIcon.setImageResource(R.drawable.icon_nan);
                    }
                }

                // Shows the profession in grey, or a fixed placeholder when it is empty;
                // Html.fromHtml applies the font color.
                String proof = TextUtils.isEmpty(book.profession) ? "<font color='#666666'>这人太懒了 </font>" : "<font color='#666666'>" + book.profession + " </font>";
                holder.detailsView.setText(Html.fromHtml(proof));
            }
            holder.nameView.setText(book.username);
            //记录复选框的选中状态
            holder.selectCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    book.isSelect = isChecked;
                }
            });
            holder.selectCheck.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (book.isSelect) {
                        addSelectedBook(book);
                    } else {
                        removeSelectedBook(book);
                    }
                }
            });
            // setChecked runs after the new listener is attached, so on a recycled row it only
            // writes this book's own state back and touches no other entry.
            if (book.isSelect) {
                holder.selectCheck.setChecked(true);
            } else {
                holder.selectCheck.setChecked(false);
            }
            return convertView;
        }
    }
}

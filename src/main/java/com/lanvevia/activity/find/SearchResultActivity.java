/*
 * Shows a full list of people for one of four list types chosen by the "type" extra. Types 1, 2
 * and 4 are paged server results for discovery search, nearby users and category search; type 3
 * shows the user's friends plus phone-book entries that can be invited by SMS. Each loader builds
 * a request with matching "key=value" sign strings, appends the parsed AddressBook rows to the
 * shared friendsList, and then creates or notifies FriendsAdapter. For type 3 the friends request
 * is followed by a background thread that reads the device contacts and hands off to
 * messageHandler on the UI thread, which filters and shows the invitable ones. Tapping a row opens
 * SpaceActivity, whose result updates that row's follow state; the follow checkbox calls the
 * follow endpoints and updates selectedRecommends, which the back button returns to the caller.
 */
package com.lanvevia.activity.find;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MLog;
import com.lanvevia.widght.CircleImageView;
import com.lanvevia.widght.NoScollerListView;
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

/**
 * 更多搜索结果的界面
 */
public class SearchResultActivity extends BaseActivity {
    @ViewInject(R.id.iv_back)
    ImageView backButton;
    @ViewInject(R.id.tv_title)
    TextView titleText;
    @ViewInject(R.id.lv_list_friends)
    PullToRefreshListView pullListView;
    @ViewInject(R.id.rl_searchpeople_none)
    RelativeLayout noResultLayout;
    /**
     * Bound to the same view id as pullListView; type 3 uses this field and the other types use
     * pullListView, and which kind of view actually exists depends on the layout initLayout
     * inflated.
     */
    @ViewInject(R.id.lv_list_friends)
    NoScollerListView friendsListView;
    @ViewInject(R.id.lv_phonefriends)
    NoScollerListView phoneFriendsList;
    @ViewInject(R.id.tv_phonefriens)
    TextView phoneFriendsTitle;
    @ViewInject(R.id.tv_nonemes)
    TextView emptyText;
    @ViewInject(R.id.rl_content)
    RelativeLayout contentLayout;
    @ViewInject(R.id.tv_register)
    TextView registerText;
    @ViewInject(R.id.iv_load_image)
    ImageView loadingImage;

    /**
     * Set from the "type" extra in initLayout and initData: 1 discovery search, 2 nearby, 3
     * contacts, 4 category search, and 0 for none. FriendsAdapter also reads it to choose what the
     * second text line of a row shows.
     */
    private int listType = 0;   // 不同的列表类型，0是其他
    /**
     * Request code used when opening SpaceActivity; onActivityResult only acts on results that
     * carry it.
     */
    private static final int REQUEST_CODE_SPACE = 881;
    /**
     * Page number of the last request. Reset sets it to 0 and the loaders pre-increment it, so the
     * first request sends page=1 and each bottom-scroll asks for the next page.
     */
    private int pageOffset = 0;
    /**
     * Size of friendsList just before a request is sent, compared with the size after the response
     * has been appended.
     */
    private int previousSize = 0;   //刷新之前的列表条目数量
    /**
     * Rows shown by FriendsAdapter for every list type. Loaders only clear or append here and then
     * notify the adapter, and onActivityResult indexes it by clickedPosition.
     */
    private List<AddressBook> friendsList = new ArrayList<>();
    /**
     * Filled by readPhoneContacts on a worker thread, then pruned by refreshPhoneFriends on the UI
     * thread before PhoneFriendsAdapter shows it.
     */
    private List<AddressBook> phoneContacts = new ArrayList<>(); // 通讯录里剩下的手机通讯录
    /**
     * Compared against in readPhoneContacts; while it is empty, every device contact is kept.
     */
    private List<AddressBook> existingContacts = new ArrayList<>();  // 通讯录朋友集合
    private PhoneFriendsAdapter phoneFriendsAdapter;
    private FriendsAdapter friendsAdapter;
    private boolean hasMore;
    /**
     * Starts from the "recommendselected" extra. Each follow checkbox click adds or removes a row,
     * and the whole list is returned as "recommendsall" when the user leaves with the back button.
     */
    private List<AddressBook> selectedRecommends = new ArrayList<>(); // 存放已关注的用户，和上个界面合并
    private List<AddressBook> pendingList = new ArrayList<>();
    private Intent intent;
    private String categoryId;
    private String categoryName;
    private int page = 0;
    /**
     * Last follow state reported back by SpaceActivity.
     */
    private Boolean isFollowed = false;
    private String searchName; // 搜索名字
    /**
     * Index into friendsList of the row last opened; the item click listeners write it and
     * onActivityResult reads it.
     */
    private int clickedPosition = 0; // 点击的位置


    /**
     * 初始化
     */
    @Override
    protected void initLayout(Bundle bundle) {
        // Kept in a field so initData can read the extras and the back handler can reuse it as the
        // result intent.
        intent = getIntent();
        // Type 3 needs the layout with a separate phone-contacts list and its title. Every other
        // type shares the pull-to-refresh list layout, so the views injected above depend on this
        // choice.
        if (intent.getIntExtra("type", 0) == 3) {   //通讯录好友
            listType = 3;
            setContentView(R.layout.item_friends_phone);
        } else {    //其它好友
            setContentView(R.layout.item_friends_list);
        }
    }

    @Override
    protected void initData() {
        super.initData();

        registerText.setVisibility(View.INVISIBLE);
        // Only the discovery loader sends searchName, and it also appears in that loader's empty
        // message.
        searchName = intent.getStringExtra("uname");
        // Unchecked cast of the serializable extra; without one (or with null) the empty list stays.
        if (intent.getSerializableExtra("recommendselected") != null)
            selectedRecommends = (List<AddressBook>) intent.getSerializableExtra("recommendselected");

        // 不同的列表数据类型
        if (intent.getIntExtra("type", 0) == 1) {
            // Each branch sets listType before the first load, because the adapter and the refresh
            // listeners branch on it; every first load resets to page one.
            listType = 1;
            titleText.setText("星友圈好友");
            loadDiscoveryFriends(true);
        } else if (intent.getIntExtra("type", 0) == 2) {
            listType = 2;
            titleText.setText("附近的人");
            loadNearbyFriends(true);
        } else if (intent.getIntExtra("type", 0) == 3) {
            listType = 3;
            titleText.setText("通讯录好友");
            loadContactFriends(true);
        } else if (intent.getIntExtra("type", 0) == 4) {
            // 根据类型搜索
            listType = 4;
            categoryId = intent.getStringExtra("aid");
            categoryName = intent.getStringExtra("name");
            titleText.setText("新朋友  - " + categoryName);
            loadCategoryFriends(true);
        } else {
            // For an unknown or missing type only the title is set, and nothing is requested.
            titleText.setText("找到新朋友");
        }

        // 不是通讯录好友，则可以刷新
        if (listType != 3) {
            // 点击item进入详情
            pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores position minus one as the friendsList index for onActivityResult,
                    // while the unshifted position is still what getItemAtPosition receives below.
                    clickedPosition = position - 1;
                    // 获取点击的某一个
                    AddressBook book = (AddressBook) parent.getItemAtPosition(position);
                    // The result comes back to onActivityResult under REQUEST_CODE_SPACE.
                    Intent intent = new Intent(context, SpaceActivity.class);
                    intent.putExtra("uid", book.id);
                    startActivityForResult(intent, REQUEST_CODE_SPACE);
                }
            });

            // 添加刷新监听
            pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // 更新显示的label，显示更新时间
                    String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    // Pull-down shows the current time as the last-updated label and reloads from
                    // page one. With listType 0 only the label changes.
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // 刷新发现里面的好友
                    if (listType == 1) {
                        loadDiscoveryFriends(true);
                    } else if (listType == 2) {
                        // 刷新附近的人
                        loadNearbyFriends(true);
                    } else if (listType == 4) {
                        // 根据类型搜索
                        loadCategoryFriends(true);
                    }
                }
            });

            // 添加滑动到底部的监听
            pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                @Override
                public void onLastItemVisible() {
                    // Reaching the last row requests the next page with reset false, so new rows
                    // are appended to those already shown.
                    if (listType == 1) {
                        // 刷新发现列表
                        loadDiscoveryFriends(false);
                    } else if (listType == 2) {
                        // 刷新附近的人
                        loadNearbyFriends(false);
                    } else if (listType == 4) {
                        // 根据类型搜索
                        loadCategoryFriends(false);
                    }
                }
            });
        } else {
            // 通讯录好友跳转到详情
            friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows of the contacts list use the position unchanged as the friendsList
                    // index.
                    clickedPosition = position;
                    // 获取点击的某一个
                    AddressBook book = (AddressBook) parent.getItemAtPosition(position);
                    Intent intent = new Intent(context, SpaceActivity.class);
                    intent.putExtra("uid", book.id);
                    startActivityForResult(intent, REQUEST_CODE_SPACE);
                }
            });

            // 加载动画
            contentLayout.setVisibility(View.VISIBLE);
            // The loading layout stays visible until messageHandler receives the contacts result.
            startAnimation(loadingImage);
        }
    }


    /**
     * Created when the activity is instantiated, so it handles messages on the main thread.
     * readPhoneContacts runs on a worker thread and goes through this handler to reach the views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 200 is sent once the device contacts have been read and filtered.
                case 200:   //phone friends
                    //加载成功了，删除动画
                    contentLayout.setVisibility(View.GONE);
                    // 重新刷新通讯录朋友列表
                    refreshPhoneFriends();
                    break;
                // -100 is sent when reading the contacts threw, for example through a missing
                // contacts permission, so the empty layout asks for that permission.
                case -100:  //通讯录请求错误
                    //关闭加载动画
                    contentLayout.setVisibility(View.GONE);
                    emptyText.setText("请打开通讯录权限在读取数据");
                    noResultLayout.setVisibility(View.VISIBLE);
                    friendsListView.setVisibility(View.GONE);
                    break;

            }
        }
    };


    /**
     * 刷新通讯录好友
     */
    private void refreshPhoneFriends() {
        // Runs on the UI thread after loadContactFriends has filled friendsList and
        // readPhoneContacts has filled phoneContacts.
        if (phoneContacts.size() > 0) {
            // 去掉已经是好友的手机号
            for (int i = 0; i < friendsList.size(); i++) {
                for (int j = 0; j < phoneContacts.size(); j++) {
                    if (!TextUtils.isEmpty(friendsList.get(i).phone) && friendsList.get(i).phone.equals(phoneContacts.get(j).account)) {
                        phoneContacts.remove(j);
                        j--;
                    }
                }
            }
            // The title counts only the contacts left after filtering.
            phoneFriendsTitle.setText(phoneContacts.size() + " 位好友可邀请");
            phoneFriendsTitle.setVisibility(View.VISIBLE);
            phoneFriendsList.setVisibility(View.VISIBLE);
            // The adapter is created once on phoneContacts; later calls only notify it.
            if (phoneFriendsAdapter == null) {
                phoneFriendsAdapter = new PhoneFriendsAdapter(context, phoneContacts);
                phoneFriendsList.setAdapter(phoneFriendsAdapter);
            } else {
                phoneFriendsAdapter.notifyDataSetChanged();
            }
        } else {
            // With no invitable contacts the section is hidden. The empty message appears only if
            // there are no friends either.
            phoneFriendsTitle.setVisibility(View.GONE);
            phoneFriendsList.setVisibility(View.GONE);

            // 也要判断通讯录好友是否为空
            if (friendsList.size() == 0) {
                emptyText.setText("没有通讯录好友");
                noResultLayout.setVisibility(View.VISIBLE);
                friendsListView.setVisibility(View.GONE);
            } else {
                // 另外一种在可能
                friendsListView.setVisibility(View.VISIBLE);
                noResultLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 加载列表数据
     */
    public void loadDiscoveryFriends(boolean reset) {
        // Reset starts over: the page counter goes to 0 and the rows are cleared, and the adapter
        // is notified so it stops showing removed rows while the request runs.
        if (reset) {
            pageOffset = 0;
            friendsList.clear();
            if (friendsAdapter != null) {
                friendsAdapter.notifyDataSetChanged();
            }
        }
        previousSize = friendsList.size();
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/discovery"));
        //进行参数签名字符串
        List<String> sign = new ArrayList<>();

        params.addBodyParameter("ctype", "3");
        sign.add("ctype=3");


        // The search text is sent only when it is not empty; without it the request carries just
        // ctype and page.
        if (!TextUtils.isEmpty(searchName)) {
            params.addBodyParameter("searchField", searchName);
            sign.add("searchField=" + searchName);
        }
        //分页
        params.addBodyParameter("page", "" + (++pageOffset));
        sign.add("page=" + pageOffset);


        // 创建请求
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String result) {
                try {
                    // The response body is parsed as a JSON array of users. A body that is not
                    // such an array throws JSONException, which is only printed.
                    JSONArray array = new JSONArray(result);
                    AddressBook book;
                    for (int i = 0; i < array.length(); i++) {
                        book = new AddressBook();
                        // Each element is re-serialized and mapped by JsonUtils into an
                        // AddressBook, replacing the freshly created one.
                        book = JsonUtils.fromJson(array.get(i).toString(), AddressBook.class);
                        friendsList.add(book);
                    }
                    //判断是否会还有更多
                    if (previousSize == friendsList.size()) {
                        // 相等说明没有更多
                        hasMore = true;
                    } else {
                        // 不相等说明加载了新数据，下次可能还有数据
                        hasMore = false;
                    }
                    // The first successful response creates the adapter on friendsList; later ones
                    // only notify it, since the adapter already holds that list.
                    if (friendsAdapter == null) {
                        friendsAdapter = new FriendsAdapter(context, friendsList);
                        pullListView.setAdapter(friendsAdapter);
                    } else {
                        friendsAdapter.notifyDataSetChanged();
                    }
                    // 关闭加载提示
                    pullListView.onRefreshComplete();
                    pullListView.setEnabled(true);

                    // The list can only be empty here when the first page itself came back empty,
                    // because later pages only append. The message highlights searchName in orange
                    // through Html.
                    if (friendsList.size() == 0) {
                        emptyText.setText(Html.fromHtml("没有搜索到关于<font color='#ff8009'>" + searchName + "</font>的好友"));
                        noResultLayout.setVisibility(View.VISIBLE);
                        pullListView.setVisibility(View.GONE);
                    } else {
                        pullListView.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String result) {
                // HttpCallback's default error handling runs first, then the refresh indicator is
                // stopped so the list can be pulled again.
                super.error(result);
                pullListView.onRefreshComplete();
            }
        });
    }

    /**
     * 加载附近的人数据
     */
    public void loadNearbyFriends(boolean reset) {
        // Same reset and paging scheme as loadDiscoveryFriends.
        if (reset) {
            pageOffset = 0;
            friendsList.clear();
            if (friendsAdapter != null) {
                friendsAdapter.notifyDataSetChanged();
            }
        }
        previousSize = friendsList.size();
        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/nearbyUser"));
        //进行参数签名字符串
        List<String> sign = new ArrayList<>();

        params.addBodyParameter("page", "" + (++pageOffset));
        sign.add("page=" + pageOffset);

        // 当前地址
        if (!TextUtils.isEmpty(app.getSetting().getString("lng", ""))) {
            params.addBodyParameter("lng", app.getSetting().getString("lng", ""));
            sign.add("lng=" + app.getSetting().getString("lng", ""));
        }
        if (!TextUtils.isEmpty(app.getSetting().getString("lat", ""))) {
            params.addBodyParameter("lat", app.getSetting().getString("lat", ""));
            sign.add("lat=" + app.getSetting().getString("lat", ""));
        }


        // 创建请求
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    AddressBook book;
                    for (int i = 0; i < array.length(); i++) {
                        book = new AddressBook();
                        book = JsonUtils.fromJson(array.get(i).toString(), AddressBook.class);
                        // Cleared so the contacts note never applies to nearby rows;
                        // FriendsAdapter shows distance instead for listType 2.
                        book.in_contacts = false;
                        friendsList.add(book);
                    }

                    //判断是否会还有更多
                    if (previousSize == friendsList.size()) {
                        // 相等说明没有更多
                        hasMore = true;
                    } else {
                        // 不相等说明加载了新数据，下次可能还有数据
                        hasMore = false;
                    }
                    if (friendsAdapter == null) {
                        friendsAdapter = new FriendsAdapter(context, friendsList);
                        pullListView.setAdapter(friendsAdapter);
                    } else {
                        friendsAdapter.notifyDataSetChanged();
                    }
                    // 关闭加载提示
                    pullListView.onRefreshComplete();
                    pullListView.setEnabled(true);

                    if (friendsList.size() == 0) {
                        emptyText.setText("暂无附近的人");
                        noResultLayout.setVisibility(View.VISIBLE);
                        pullListView.setVisibility(View.GONE);
                    } else {
                        pullListView.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String result) {
                super.error(result);
                pullListView.onRefreshComplete();
            }
        });
    }

    /**
     * 通讯录好友
     */
    public void loadContactFriends(boolean reset) {
        // No paging here: the endpoint is requested once, and reset only clears the rows.
        if (reset) {
            friendsList.clear();
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("utils/myGphFriends"));
        //进行参数签名字符串
        List<String> sign = new ArrayList<>();

        // The sign list stays empty because no body parameters are added. There is no error
        // override, so failures get only HttpCallback's default handling.
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    AddressBook book;
                    for (int i = 0; i < array.length(); i++) {
                        book = new AddressBook();
                        book = JsonUtils.fromJson(array.get(i).toString(), AddressBook.class);
                        book.in_contacts = false;
                        friendsList.add(book);
                    }

                    if (friendsAdapter == null) {
                        friendsAdapter = new FriendsAdapter(context, friendsList);
                        // Type 3 binds to friendsListView, the list in the contacts layout.
                        friendsListView.setAdapter(friendsAdapter);
                    } else {
                        friendsAdapter.notifyDataSetChanged();
                    }

                    // 加载通讯录，过滤后加载通讯录剩下的
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readPhoneContacts();
                        }
                    }).start();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 读取手机通讯录
     */
    private void readPhoneContacts() {
        // Any exception in the queries, including a permission failure, reaches the catch and
        // sends -100 instead of 200.
        try {
            //记录程序逻辑(重要功能上方便调试):
            long beforeTime = System.currentTimeMillis();

            // Cleared on this worker thread before rows are added and before message 200 lets the
            // UI thread read the list.
            phoneContacts.clear();
            //android 读取通讯录
            ContentResolver resolver = getContentResolver();
            //获取手机联系人
            Cursor phones = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            //循环遍历
            while (phones.moveToNext()) {
                // 存放姓名，电话
                AddressBook book = new AddressBook();
                String contactName = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                book.username = contactName;

                //得到联系人ID
                String contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
                // 得到联系人电话号码
                Cursor phone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                // Each number of the contact overwrites book.account, so a contact with several
                // numbers keeps only the last one. A contact with no numbers leaves account at its
                // default.
                while (phone.moveToNext()) {
                    String phoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                    //去掉前面的国家区号，只保留电话号码
                    if (phoneNumber.startsWith("86")) {
                        phoneNumber = phoneNumber.substring(2);
                    } else if (phoneNumber.startsWith("+86")) {
                        phoneNumber = phoneNumber.substring(3);
                    } else if (phoneNumber.startsWith("+ 86") || phoneNumber.startsWith("+8 6")) {
                        phoneNumber = phoneNumber.substring(4);
                    }
                    //去掉字符中的－ 和空格
                    char[] numbers = phoneNumber.toCharArray();
                    StringBuffer buffer = new StringBuffer();
                    for (char ch : numbers) {
                        if (ch != '-' && ch != ' ') {
                            buffer.append(ch);
                        }
                    }
                    phoneNumber = buffer.toString();
                    book.account = phoneNumber;
                }
                phone.close();

                // With existingContacts empty, every contact is kept, even one without a number.
                if (existingContacts.size() == 0) {
                    phoneContacts.add(book);
                } else {
                    // A contact without a number is logged and skipped. Otherwise the break after
                    // add means the contact is added at most once, at the first existing entry
                    // whose account differs from its own.
                    for (int i = 0; i < existingContacts.size(); i++) {
                        if (TextUtils.isEmpty(book.account)) {
                            MLog.e("发现一个号码为空的东西，他的名字叫" + book.username);
                            break;
                        }
                        if (!book.account.equals(existingContacts.get(i).account)) {
                            phoneContacts.add(book);
                            break;
                        }
                    }
                }
            }
            MLog.e("手机通讯录-------" + phoneContacts);
            // Message 200 is sent before the cursor is closed, and the handler then runs
            // refreshPhoneFriends on the UI thread.
            messageHandler.sendEmptyMessage(200);
            phones.close();
            //记录程序逻辑(重要功能上方便调试):
            long afterTime = System.currentTimeMillis();
            // Logs how long reading and filtering the contacts took, in milliseconds.
            MLog.e("耗时:" + (afterTime - beforeTime) + "-----通讯录:");
        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(-100);
        }
    }

    /**
     * Same reset, paging and response handling as loadDiscoveryFriends, but filtered by categoryId
     * from the "aid" extra instead of by search text.
     */
    public void loadCategoryFriends(boolean reset) {
        if (reset) {
            pageOffset = 0;
            friendsList.clear();
            if (friendsAdapter != null) {
                friendsAdapter.notifyDataSetChanged();
            }
        }
        previousSize = friendsList.size();

        RequestParams params = new RequestParams(ApiUrls.getUrl("Member/cateSearch"));
        //进行参数签名字符串
        List<String> sign = new ArrayList<>();
        // Without an aid the request carries only the page.
        if (!TextUtils.isEmpty(categoryId)) {
            params.addBodyParameter("aid", categoryId);
            sign.add("aid=" + categoryId);
        }
        params.addBodyParameter("page", "" + (++pageOffset));
        sign.add("page=" + pageOffset);
        // 创建请求
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String result) {
                try {
                    JSONArray array = new JSONArray(result);
                    AddressBook book;
                    for (int i = 0; i < array.length(); i++) {
                        book = new AddressBook();
                        book = JsonUtils.fromJson(array.get(i).toString(), AddressBook.class);
                        friendsList.add(book);
                    }

                    //判断是否会还有更多
                    if (previousSize == friendsList.size()) {
                        // 相等说明没有更多
                        hasMore = true;
                    } else {
                        // 不相等说明加载了新数据，下次可能还有数据
                        hasMore = false;
                    }
                    if (friendsAdapter == null) {
                        friendsAdapter = new FriendsAdapter(context, friendsList);
                        pullListView.setAdapter(friendsAdapter);
                    } else {
                        friendsAdapter.notifyDataSetChanged();
                    }
                    // 关闭加载提示
                    pullListView.onRefreshComplete();
                    pullListView.setEnabled(true);

                    if (friendsList.size() == 0) {
                        // categoryName comes from the "name" extra read in initData.
                        emptyText.setText(categoryName + "类还没有好友");
                        noResultLayout.setVisibility(View.VISIBLE);
                        pullListView.setVisibility(View.GONE);
                    } else {
                        pullListView.setVisibility(View.VISIBLE);
                        noResultLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String result) {
                super.error(result);
                pullListView.onRefreshComplete();
            }
        });
    }

    /**
     * 详情页返回的回调
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from SpaceActivity changes anything. Its "isFollowed" extra becomes
        // the follow flag of the row at clickedPosition, and the adapter redraws that row's
        // checkbox.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQUEST_CODE_SPACE) {
                    // 刷新是否关注
                    isFollowed = data.getBooleanExtra("isFollowed", false);
                    friendsList.get(clickedPosition).is_followed = isFollowed;
                    friendsAdapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    @Event({R.id.iv_back})
    private void Onclick(View v) {
        // Back returns selectedRecommends as "recommendsall" plus "back"=1 on the same intent this
        // activity was started with, so the caller can merge the follows made here.
        switch (v.getId()) {
            case R.id.iv_back:
                intent.putExtra("recommendsall", (Serializable) selectedRecommends);
                intent.putExtra("back", 1);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 关注
     */
    private void addFollower(String followId) {
        // Sends a follow request for followId. Success ignores the body, and the row's state was
        // already changed by the click before the request.
        RequestParams params = new RequestParams(ApiUrls.getUrl("Group/addFollower"));
        List<String> sign = new ArrayList<>();
        if (!TextUtils.isEmpty(followId)) {
            params.addBodyParameter("fid", followId);
            sign.add("fid=" + followId);
        }
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String result) {
            }
        });
    }

    /**
     * 取消关注
     */
    private void exitFollower(String followId) {
        // Mirror of addFollower against the unfollow endpoint; with an empty id, the fid parameter
        // and its sign entry are left out.
        RequestParams params = new RequestParams(ApiUrls.getUrl("Group/exitFollower"));
        List<String> sign = new ArrayList<>();
        if (!TextUtils.isEmpty(followId)) {
            params.addBodyParameter("fid", followId);
            sign.add("fid=" + followId);
        }
        sendRequest(params, sign, new HttpCallback(context, false, true) {
            @Override
            public void success(String result) {
            }
        });
    }

    int[] tabIcons = {
            R.drawable.conversation_selected,
            R.drawable.contact_list_selected,
            R.drawable.blue_add,
            R.drawable.auth_follow_cb_chd,
            R.drawable.consult_play_y};

    /**
     * 列表适配器(好友，附近的人, 新朋友)
     */
    private class FriendsAdapter extends BaseListAdapter<AddressBook> {

        /**
         * Binds friendsList rows for every list type; what the second text line shows depends on
         * listType.
         */
        public FriendsAdapter(Context context, List<AddressBook> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FriendHolder friendHolder;
            // View-holder pattern: a new row inflates its layout and caches its child views in the
            // tag, while a recycled row reuses them.
            if (convertView == null) {
                convertView = View.inflate(SearchResultActivity.this.context, R.layout.item_addnewfriends, null);
                friendHolder = new FriendHolder();
                friendHolder.avatarView = (CircleImageView) convertView.findViewById(R.id.civ_usericon);
                friendHolder.genderView = (ImageView) convertView.findViewById(R.id.iv_gender);
                friendHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                friendHolder.professionView = (TextView) convertView.findViewById(R.id.tv_position);
                friendHolder.sameNumView = (TextView) convertView.findViewById(R.id.tv_samenum);
                friendHolder.tagView = (TextView) convertView.findViewById(R.id.btn_mastertype);
                friendHolder.followBox = (CheckBox) convertView.findViewById(R.id.cb_attention);
                friendHolder.hiddenView = convertView.findViewById(R.id.v_little);
                friendHolder.rootView = convertView.findViewById(R.id.v_all);
                friendHolder.friendsLayout = (LinearLayout) convertView.findViewById(R.id.ll_newfriends);
                // 设置给复用条目设置tag
                convertView.setTag(friendHolder);
            } else {
                friendHolder = (FriendHolder) convertView.getTag();
            }
            final AddressBook book = list.get(position);

            // Fields are reset for each position because convertView may still show another user's
            // data.
            friendHolder.hiddenView.setVisibility(View.GONE);
            friendHolder.rootView.setVisibility(View.VISIBLE);

            // Gender "0" shows one icon and any other non-empty value shows the other. With no
            // gender, the icon from the recycled row is not changed.
            if (!TextUtils.isEmpty(book.gender)) {
                if (book.gender.equals("0")) {
                    friendHolder.genderView.setImageResource(R.drawable.icon_nv);
                } else {
                    friendHolder.genderView.setImageResource(R.drawable.icon_nan);
                }
            }
            if (!TextUtils.isEmpty(book.avatar_img)) {
                app.getImageLoader().displayImage(book.avatar_img, friendHolder.avatarView);
            } else {
                // Clearing the drawable keeps a recycled row from showing the previous user's
                // avatar.
                friendHolder.avatarView.setImageDrawable(null);
            }
            friendHolder.nameView.setText(book.username);
            //是否是达人
            if (book.talent && !TextUtils.isEmpty(book.tag_talent)) {
                friendHolder.tagView.setText(book.tag_talent);
                friendHolder.tagView.setVisibility(View.VISIBLE);
            } else {
                friendHolder.tagView.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(book.profession)) {
                friendHolder.professionView.setText("这人太懒了");
            } else {
                friendHolder.professionView.setText(book.profession);
            }

            // 显示距离
            if (listType == 2) {
                if (TextUtils.isEmpty(book.distance)) {
                    friendHolder.sameNumView.setVisibility(View.GONE);
                } else {
                    friendHolder.sameNumView.setText(book.distance);
                    friendHolder.sameNumView.setVisibility(View.VISIBLE);
                }
            }
            // 显示在通讯录和共同好友
            else if (listType == 1 || listType == 3 || listType == 4) {
                if (book.in_contacts) {
                    friendHolder.sameNumView.setVisibility(View.VISIBLE);
                    if (!book.common_count.equals("0")) {
                        friendHolder.sameNumView.setText(Html.fromHtml("您是ta的通讯录好友，<font color='#ff8009'>" + book.common_count + "</font>个共同好友"));
                    } else {
                        friendHolder.sameNumView.setText("您是ta的通讯录好友");
                    }
                } else {
                    friendHolder.sameNumView.setVisibility(View.GONE);
                }
            }


            // 需要final修饰
            final FriendHolder finalHolder = friendHolder;
            friendHolder.followBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 切换关注状态，同步已关注列表并请求服务器
                    if (book.is_followed) {
                        book.is_followed = false;
                        finalHolder.followBox.setChecked(false);
                        selectedRecommends.remove(book);
                        exitFollower(book.id);
                    } else {
                        book.is_followed = true;
                        finalHolder.followBox.setChecked(true);
                        selectedRecommends.add(book);
                        addFollower(book.id);
                    }
                }
            });

            // 根据是否关注设置选中状态
            if (book.is_followed) {
                finalHolder.followBox.setChecked(true);
            } else {
                finalHolder.followBox.setChecked(false);
            }


            return convertView;
        }
    }

    /**
     * Holds the child views of one friend row so getView does not look them up again.
     */
    private class FriendHolder {
        public View rootView;   // root
        public View hiddenView;
        public TextView nameView;   // name
        public TextView tagView;    //  tag
        public TextView sameNumView;    // 共同的人数
        public TextView professionView; // 职业
        public ImageView genderView;    // 性别
        public CheckBox followBox;
        public CircleImageView avatarView;  // 头像
        public LinearLayout friendsLayout;
    }

    /**
     * 适配器
     */
    private class PhoneFriendsAdapter extends BaseListAdapter<AddressBook> {

        /**
         * Lists phoneContacts rows, each with a name and an invite button.
         */
        public PhoneFriendsAdapter(Context context, List<AddressBook> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneFriendHolder holder;
            if (convertView == null) {
                convertView = View.inflate(SearchResultActivity.this.context, R.layout.item_phone_friends, null);
                holder = new PhoneFriendHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.inviteButton = (TextView) convertView.findViewById(R.id.tv_invinte);
                convertView.setTag(holder);
            } else {
                holder = (PhoneFriendHolder) convertView.getTag();
            }

            final AddressBook addressBook = list.get(position);
            holder.nameView.setText(addressBook.username);
            // Opens the SMS composer addressed to the contact's normalized number, with a fixed
            // invitation text in sms_body.
            holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:" + addressBook.account));
                    intent.putExtra("sms_body", "亲，我刚刚加入了星友圈，瞬间高大上啊有木有，赶紧一起来吧！" + "\n" + "http://www.invite.example");
                    context.startActivity(intent);
                }
            });

            return convertView;
        }
    }


    /**
     * Holds the name and invite views of one phone-contact row.
     */
    private class PhoneFriendHolder {
        public TextView nameView;
        public TextView inviteButton;
    }

}

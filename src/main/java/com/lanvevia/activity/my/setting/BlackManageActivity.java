/*
 * Shows the user's blocklist as a paged pull-to-refresh list and lets them remove entries.
 * initViews wires the listeners and makes the first loadBlackList call. Each later call asks the
 * server for the next page and adds it to the shared bookList, which the lazily created
 * AddressBookAdapter draws. A pull restarts from page one, and reaching the last row fetches the
 * next page. A tap or long press asks for confirmation before deleteBlackUser removes the entry on
 * the server and then locally; the title shows the server's count after a load and the local size
 * after a delete.
 */
package com.lanvevia.activity.my.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.utils.DialogUtils;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.widght.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 黑名单
 */
public class BlackManageActivity extends BaseActivity{

    @ViewInject(R.id.tv_title) TextView titleView;
    @ViewInject(R.id.tv_register) TextView registerView;

    @ViewInject(R.id.lv_black_manage) private PullToRefreshListView listView;
    private AddressBookAdapter adapter;
    /**
     * Backs both the adapter and the delete path; the adapter is built on this same list object,
     * so changing it here and then calling notifyDataSetChanged is how rows change.
     */
    private List<AddressBook> bookList = new ArrayList<>();
    /**
     * Number of the last page requested; 0 means nothing has been requested yet, and loadBlackList
     * increments it before sending, so the first request asks for page 1.
     */
    private int pageNo = 0;

    @Override
    protected void initLayout(Bundle savedInstanceState) {
        setContentView(R.layout.black_manage);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("黑名单");
        // tv_register has no use on this screen; INVISIBLE hides it but keeps its space in the
        // layout.
        registerView.setVisibility(View.INVISIBLE);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(context,System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                //更新下拉时显示的信息
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Without a network the pull indicator is stopped here, because no request
                // callback will run to stop it.
                if (app.checkNetworkInfo()) {
                    loadBlackList(true);
                }
                else {
                    app.toast("请检查网络链接");
                    listView.onRefreshComplete();
                }
            }
        });
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Appends the next page without clearing, e.g. after pages 1 and 2 this requests
                // page 3.
                loadBlackList(false);
            }
        });
        ((ListView)listView.getRefreshableView()).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The inner list's positions run one ahead of bookList, so position - 1 is the
                // entry index: position 1 is bookList[0]. Only the confirm button acts; cancel and
                // dismiss do nothing.
                DialogUtils.showDialog(context,"提示","真的需要将 “"+bookList.get(position-1).username+"” 移除黑名单吗?", "取消", "确定",new DialogUtils.DialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        deleteBlackUser(position-1);
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                // Returning true consumes the long press so no ordinary tap is delivered as well.
                return true;
            }
        });
        // Forwards to the long-press listener registered on the inner list with the same position,
        // so a tap gets the same dialog and the same minus-one mapping.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap asks first, as a long press does.
                parent.getOnItemLongClickListener().onItemLongClick(parent, view, position, id);
            }
        });
        // First load: reload=true starts from an empty list and page 1.
        loadBlackList(true);
    }

    //delBlackUser
    private void deleteBlackUser(int position){
        // position is the bookList index; it is read now for the request and used again on success
        // to remove the same entry. The server identifies the user by black_uid.
        RequestParams params=new RequestParams(ApiUrls.getUrl("Black/delBlackUser"));
        params.addBodyParameter("buid", String.valueOf(bookList.get(position).black_uid));
        sendRequest(params, new HttpCallback(context, false, true){

            @Override
            public void success(String content) {
                //移除数据集
                bookList.remove(position);
                // The title then shows the local count, e.g. a server count of 12 followed by one
                // delete gives 黑名单(11).
                adapter.notifyDataSetChanged();
                app.toast("操作成功");
                titleView.setText("黑名单("+bookList.size()+")");
            }
        });
    }
    //获取黑名单
    //参数:page
    //返回:JSON datas

    private void loadBlackList(boolean reload){
        // A reload empties the rows on screen at once and resets paging so the ++pageNo below
        // sends page 1.
        if (reload){
            bookList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            pageNo = 0;
        }
        RequestParams params = new RequestParams(ApiUrls.getUrl("Black/memberBlackList"));
        // Each request parameter is also passed to sendRequest as a "key=value" string.
        List<String> nameValuePairs = new ArrayList<String>();
        params.addBodyParameter("page",(++pageNo)+"");
        nameValuePairs.add("page=" + pageNo);
        sendRequest(params, nameValuePairs, new HttpCallback(context, false, true) {
            @Override
            public void success(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    // count is the server's total, not the size of this page.
                    titleView.setText("黑名单("+obj.getString("count")+")");
                    // datas arrives as a string holding a JSON array, so it is parsed a second
                    // time; each element becomes an AddressBook appended in order.
                    JSONArray array=new JSONArray(obj.getString("datas"));
                    int length=array.length();
                    for (int i=0;i<length;i++){
                        bookList.add(JsonUtils.fromJson(array.getString(i),AddressBook.class));
                    }
                    // The adapter is created on the first successful load and bound to bookList;
                    // later loads only notify it.
                    if (adapter == null) {
                        adapter = new AddressBookAdapter(context, bookList);
                        listView.setAdapter(adapter);
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                    // Stops the pull indicator; reached only when parsing succeeded.
                    listView.onRefreshComplete();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Event(value = {R.id.iv_back})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.iv_back:
                this.finish();
                break;
            default:
                break;
        }
    }

   /**
    * Draws one blocked user per row from bookList: avatar, name, iv_shiming shown only when
    * realstatus is true, a gender icon and profession.
    */
   private class AddressBookAdapter extends BaseListAdapter<AddressBook> {

        public AddressBookAdapter(Context context, List<AddressBook> datas) {
            super(context, datas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as-is; every view is set again below, so nothing from the
            // previous row remains.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_black_manage, null);
            }
            CircleImageView civAvatar = (CircleImageView) convertView.findViewById(R.id.civ_usericon);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView ivRealName = (ImageView) convertView.findViewById(R.id.iv_shiming);
            ImageView ivGender = (ImageView) convertView.findViewById(R.id.iv_gender);
            TextView tvProfession = (TextView) convertView.findViewById(R.id.tv_position);

            AddressBook book = bookList.get(position);
            app.getImageLoader().displayImage(book.avatar_img, civAvatar);
            tvName.setText(book.username);
            if(book.realstatus){
                ivRealName.setVisibility(View.VISIBLE);
            }else{
                ivRealName.setVisibility(View.GONE);
            }
            // "0" selects icon_nv; any other value, including an empty one, selects icon_nan.
            if (book.gender.equals("0")) {
                ivGender.setImageResource(R.drawable.icon_nv);
            }else{
                ivGender.setImageResource(R.drawable.icon_nan);
            }
            tvProfession.setText(book.profession);
            return convertView;
        }
    }

}

/*
 * Lists activities from the server in a pull-to-refresh list with paging, and opens a tapped
 * item's url in WebActivity. loadActives(true) clears the list and fetches page 1.
 * loadActives(false) appends the next page when the last item becomes visible, unless the previous
 * page added nothing. page, actives, previousCount and noMoreData are shared between the load
 * method and its callback. Items whose sign is "bonus" or "summoned" also pass a title and content
 * to WebActivity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.ActivityBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ActiveActivity extends BaseActivity {
	
	@ViewInject(R.id.tv_register)
	TextView registerText;
	
	@ViewInject(R.id.tv_title)
	TextView titleText;
	
	@ViewInject(R.id.iv_back)
	ImageView backButton;
	
	@ViewInject(R.id.lv_active)
	PullToRefreshListView activeListView;
	
	@ViewInject(R.id.iv_info_null)
	ImageView emptyImage;
	
	/**
	 * Backing list of the adapter: cleared on refresh, appended to by each page.
	 */
	private List<ActivityBean> actives = new ArrayList<ActivityBean>();
	private ActiveAdapter adapter;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Last page number requested. It is 0 after a reset and is incremented before each request, so
	 * the first request sends page 1.
	 */
	private int page = 0;
	/**
	 * Set when a page adds no items, so the last-item listener stops asking for more until a later
	 * load adds items again.
	 */
	private boolean noMoreData = false;
	/**
	 * Compared with actives.size() after a page is appended, to detect an empty page.
	 */
	private int previousCount = 0;//上次加载的item数量
	@Override
	protected void initData() {
		
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		titleText.setText("最新活动");
		registerText.setVisibility(View.INVISIBLE);
		// The first load resets paging and fetches page 1.
		loadActives(true);
		activeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				ActivityBean actBean = (ActivityBean) arg0.getItemAtPosition(position);
				if (!TextUtils.isEmpty(actBean.url)) {
					Intent intent = new Intent(activity,WebActivity.class);
					intent.putExtra("webUrl", actBean.url);
					//title and content
					if (!TextUtils.isEmpty(actBean.sign) && actBean.sign.equals("bonus")) {
						intent.putExtra("title", "快来领取高朋汇现金红包，有好事第一时间想到你哦！");
						intent.putExtra("content", "邀请没用过高朋汇的朋友使用，你和 ta 都可以得到现金大礼！好东西要和朋友分享。");
					}else if (!TextUtils.isEmpty(actBean.sign) && actBean.sign.equals("summoned")) {
						intent.putExtra("title", "来帮ta通过达人认证");
						// The content starts with the username stored in app settings, which is
						// empty when none is stored.
						intent.putExtra("content", app.getSetting().getString("username", "")+"正在认证成为高朋汇达人，快来帮ta验明正身");
					}
					startActivity(intent);
				}else {
					// Items without a url show a toast and do not navigate.
					app.toast("no Active, can't jump it's details html");
				}
				
				
			}
		});
		activeListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The current date and time, abbreviated, become the "last updated" label before
				// the reload starts.
				String label = DateUtils.formatDateTime(getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				loadActives(true);
			}
		});
		activeListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				//没有更多数据时不再加载
				if (!noMoreData) {
					// Requests page+1 and appends its items to the list.
					loadActives(false);
				}
				
			}
		});
	}

	/**
	 * With refresh true, page returns to 0, the list is cleared and the adapter is notified at
	 * once, so old rows disappear before the response arrives. With refresh false, the items stay
	 * and the next page is requested.
	 */
	private void loadActives(Boolean refresh) {
		if (refresh) {
			page = 0;
			actives.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		// Taken before the request so the callback can tell whether this page added anything: for
		// example, 20 items before and 20 after means the page was empty, and noMoreData becomes
		// true.
		previousCount = actives.size();
		
		RequestParams params = new RequestParams(ApiUrls.getUrl("Doings/actList"));
		// Pre-increment: after a refresh page is 0, so "1" is sent, and the next call sends "2".
		params.addBodyParameter("page", ""+(++page));
		
		sendRequest(params, new HttpCallback(activity) {
			@Override
			public void success(String result) {
				try {
					JSONArray array = new JSONArray(result);
					
					for (int i = 0; i < array.length(); i++) {
						actives.add(JsonUtils.fromJson(array.get(i).toString() , ActivityBean.class));
					}
					if (previousCount == actives.size()) {
						noMoreData = true;
					}else {
						noMoreData = false;
					}
					
					// The refresh indicator is stopped on each outcome: here, in the JSON catch
					// and in error.
					activeListView.onRefreshComplete();
					if(adapter == null) {
						adapter = new ActiveAdapter(activity, actives);
						activeListView.setAdapter(adapter);
					}
					else {
						adapter.notifyDataSetChanged();
					}
					// This checks the total size, so the empty image appears only when the whole
					// list is empty, not when a later page returns nothing.
					if(actives.size() == 0){
						emptyImage.setVisibility(View.VISIBLE);
					}
					else {
						emptyImage.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					activeListView.onRefreshComplete();
					
					e.printStackTrace();
				}
			}
			@Override
			public void error(String ex) {
				// super.error runs the callback's own error handling first, then the
				// pull-to-refresh indicator is stopped.
				super.error(ex);
				activeListView.onRefreshComplete();
			}
		});
	}
	
	
	/**
	 * Caches a row's views in its tag so recycled rows skip findViewById.
	 */
	private class ActiveViewHolder {
		TextView timeText;
		ImageView coverImage;
		RelativeLayout activeLayout;
	}
	
	private class ActiveAdapter extends BaseListAdapter<ActivityBean> {

		public ActiveAdapter(Context context, List<ActivityBean> items) {
			super(context, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ActiveViewHolder holder = null;
			
			if(convertView == null) {
				convertView = View.inflate(context, R.layout.item_event, null);
				holder = new ActiveViewHolder();
				
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
				holder.coverImage = (ImageView) convertView.findViewById(R.id.iv_activebg);
				holder.activeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_active);
				
				convertView.setTag(holder);
			}
			else {
				// A recycled row is reused with its cached views.
				holder = (ActiveViewHolder) convertView.getTag();
			}
			
			ActivityBean active = list.get(position);
			if (!TextUtils.isEmpty(active.end_time_zh)) {
				holder.timeText.setText(active.end_time_zh);
			}
			
			if (!TextUtils.isEmpty(active.cover)) {
				// Covers load through the app's shared image loader only when a cover url is
				// present.
				app.getImageLoader().displayImage(active.cover, holder.coverImage);
			}
			
			return convertView;
		}
		
	}
	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.active_list);
	}
	
	/**
	 * The back button closes the list.
	 */
	@Event(value = {R.id.iv_back})
	private void Onclick(View view){
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}

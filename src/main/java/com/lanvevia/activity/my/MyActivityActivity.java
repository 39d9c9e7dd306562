/*
 * Shows two paged lists fetched from the same "Api/Member/myArticle/" endpoint, which differ only
 * in the is_issue parameter (1 for the first tab, 0 for the second). Checking a radio button sends
 * message 100 or 200 to mHandler, which shows that tab's list and the loading overlay, resets
 * pager to 0 and calls that tab's loader. Each loader pre-increments pager, posts the request and,
 * on success, appends parsed beans to its list, refreshes the adapter and hides the overlay. Both
 * tabs share the single pager counter, and an idle scroll that reaches the last row requests the
 * next page.
 */
package com.lanvevia.activity.my;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.bean.json.MyActivityBean;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.RoundAngleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyActivityActivity extends BaseActivity {

	@ViewInject(R.id.rg_my_activity)
	RadioGroup rg_my_activity;
	@ViewInject(R.id.rb_my_activity)
	RadioButton rb_my_activity;
	@ViewInject(R.id.rb_my_collect)
	RadioButton rb_my_collect;
	@ViewInject(R.id.lv_my_activity)
	ListView lv_my_activity;
	@ViewInject(R.id.lv_my_activity_shoucang)
	ListView lv_my_activity_shoucang;
	/**
	 * The first adapter is created once, on the first successful load, and only notified
	 * afterwards; the second is rebuilt whenever page 1 arrives.
	 */
	private MyActivityAdapter myActivityAdapter;
	private MyActivityAdapter myActivityAdapterSC;
	/**
	 * The adapters hold these lists by reference, so the success callbacks mutate them in place
	 * and item clicks index straight into them.
	 */
	private List<MyActivityBean> myActivities=new ArrayList<MyActivityBean>();
	private List<MyActivityBean> myActivityBeansSC=new ArrayList<MyActivityBean>();
	@ViewInject(R.id.tv_register)
	TextView tv_register;

	/**
	 * Only what values 100 and 200 are handled. Resetting pager to 0 makes the loader's
	 * pre-increment request page 1, which also makes the success callback clear the old rows
	 * before appending.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				lv_my_activity.setVisibility(View.VISIBLE);
				lv_my_activity_shoucang.setVisibility(View.GONE);
				rl_content.setVisibility(View.VISIBLE);
				startAnimation(iv_load_image);
				pager=0;
				getActivityData();
				break;
			case 200:
				lv_my_activity.setVisibility(View.GONE);
				lv_my_activity_shoucang.setVisibility(View.VISIBLE);
				startAnimation(iv_load_image);
				rl_content.setVisibility(View.VISIBLE);
				pager=0;
				getActivityShouCang();
				break;
			}
		}
	};
	@ViewInject(R.id.iv_info_null)
	ImageView iv_info_null;
	@ViewInject(R.id.rl_content)
	RelativeLayout rl_content;
	@ViewInject(R.id.iv_load_image)
	ImageView iv_load_image;
	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.my_activity_activity);
	}

	@Override
	protected void initDate() {
		
	}
	@Override
	protected void addListener() {
		super.addListener();
		tv_register.setText("收藏");
		// This also fires for the programmatic check at the end of addListener, so the first load
		// goes through here.
		rg_my_activity.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_my_activity:
					mHandler.sendEmptyMessage(100);
					break;
				case R.id.rb_my_collect:
					mHandler.sendEmptyMessage(200);
					break;
				}
			}
		});
		lv_my_activity.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				// Loads more only when scrolling stops with the last loaded row visible. For
				// example, with 10 rows, a last visible position of 9 equals size-1, so page
				// pager+1 is requested.
				case OnScrollListener.SCROLL_STATE_IDLE:// 停止滚动
					int lastVisiblePosition =lv_my_activity.getLastVisiblePosition();
					if(lastVisiblePosition==(myActivities.size()-1)){
						getActivityData();
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		lv_my_activity_shoucang.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				// Same end-of-list rule as the first tab, measured against myActivityBeansSC.
				case OnScrollListener.SCROLL_STATE_IDLE:// 停止滚动
					int lastVisiblePosition =lv_my_activity_shoucang.getLastVisiblePosition();
					if(lastVisiblePosition==(myActivityBeansSC.size()-1)){
						getActivityShouCang();
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		// Runs after the listeners are attached, so the resulting check event sends 100 and starts
		// the first tab's first load.
		rg_my_activity.check(R.id.rb_my_activity);
	}
	//获取我的活动
	private int pager;
	/**
	 * Repaints both radio buttons so the first tab looks selected. It then posts token and uid
	 * from app settings (empty strings when absent) with type 1, is_issue 1 and page ++pager.
	 */
	public void getActivityData(){
		rb_my_activity.setBackgroundResource(R.color.zhuti);
		rb_my_activity.setTextColor(getResources().getColor(R.color.chunbai));
		rb_my_collect.setBackgroundResource(R.color.chunbai);
		rb_my_collect.setTextColor(getResources().getColor(R.color.zhuti));
		RequestParams params=new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("uid", app.getSetting().getString("uid", ""));
		params.addBodyParameter("type", "1");
		params.addBodyParameter("is_issue", "1");
		params.addBodyParameter("page", ""+(++pager));
		newNetData("Api/Member/myArticle/", params, new MyRequestCallBack(mActivity,false,true) {
			public void success(String info_data) {
				// pager is read when the response arrives, not taken from the request, so page 1
				// is decided by the counter's value at that moment.
				if(pager==1){
					myActivities.clear();
				}
				try {
					// If info_data is not a JSON array, the exception is printed and the lines
					// that hide rl_content are skipped, so the list keeps its previous rows.
					JSONArray jsonArray=new JSONArray(info_data);
					for(int i=0;i<jsonArray.length();i++){
						myActivities.add(JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class));
					}
					if(myActivityAdapter==null){
						myActivityAdapter=new MyActivityAdapter(mActivity, myActivities);
						lv_my_activity.setAdapter(myActivityAdapter);
					}else{
						myActivityAdapter.notifyDataSetChanged();
					}
					rl_content.setVisibility(View.GONE);
					// The empty-state image appears only when page 1 has zero items. An empty
					// later page hides it and keeps the rows already loaded.
					if(pager==1&&jsonArray.length()==0){
						iv_info_null.setVisibility(View.VISIBLE);
					}else{
						iv_info_null.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// The click listener is set again on every load. pos indexes myActivities, the same list
		// the adapter shows.
		lv_my_activity.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
				activityDetails.putExtra("aid",myActivities.get(pos).aid);
				inActivity(activityDetails, false);
			}
		});
	}
	/**
	 * Mirrors getActivityData for the second tab, with is_issue 0, its own list, adapter and list
	 * view, and the same shared pager.
	 */
	public void getActivityShouCang(){
		rb_my_activity.setBackgroundResource(R.color.chunbai);
		rb_my_activity.setTextColor(getResources().getColor(R.color.zhuti));
		rb_my_collect.setBackgroundResource(R.color.zhuti);
		rb_my_collect.setTextColor(getResources().getColor(R.color.chunbai));
		RequestParams shoucang=new RequestParams();
		shoucang.addBodyParameter("token", app.getSetting().getString("token", ""));
		shoucang.addBodyParameter("uid", app.getSetting().getString("uid", ""));
		shoucang.addBodyParameter("type", "1");
		shoucang.addBodyParameter("is_issue", "0");
		shoucang.addBodyParameter("page", ""+(++pager));
		newNetData("Api/Member/myArticle/", shoucang, new MyRequestCallBack(mActivity,false,true) {
			public void success(String info_data) {
				if(pager==1){
					myActivityBeansSC.clear();
				}
				try {
					JSONArray jsonArray=new JSONArray(info_data);
					for(int i=0;i<jsonArray.length();i++){
						myActivityBeansSC.add(JsonUtils.fromJson(jsonArray.get(i).toString(), MyActivityBean.class));
					}
					// Unlike the first tab, each page-1 success builds a new adapter over
					// myActivityBeansSC and sets it on the list view. Later pages only notify it.
					if(pager==1){
						myActivityAdapterSC=new MyActivityAdapter(mActivity, myActivityBeansSC);
						lv_my_activity_shoucang.setAdapter(myActivityAdapterSC);
					}else{
						myActivityAdapterSC.notifyDataSetChanged();
					}
					rl_content.setVisibility(View.GONE);
					if(pager==1&&jsonArray.length()==0){
						iv_info_null.setVisibility(View.VISIBLE);
					}else{
						iv_info_null.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		lv_my_activity_shoucang.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id) {
				Intent activityDetails = new Intent(mActivity, ActivityDetailsActivity.class);
				activityDetails.putExtra("aid",myActivityBeansSC.get(pos).aid);
				inActivity(activityDetails, false);
			}
		});
	}
	
	
	@Override
	@OnClick({R.id.iv_back,R.id.tv_register})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.tv_register:
			Intent intent = new Intent(mActivity,MyShouCangActivity.class);
			intent.putExtra("title", "activity");
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * Renders a MyActivityBean row by reading the list inherited from LVBaseAdapter, which here is
	 * the activity's list passed by reference.
	 */
	private class MyActivityAdapter extends LVBaseAdapter<MyActivityBean>{

		public MyActivityAdapter(Context context, List<MyActivityBean> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			MyActivityHolder holder = null;
			// Inflates a row and caches its child views in a holder tag only when no recycled view
			// is given; otherwise it reuses the tag.
			if (v == null) {
				holder = new MyActivityHolder();
				v = View.inflate(MyActivityActivity.this.mActivity, R.layout.item_five_my_activity, null);
				holder.riv_header = (RoundAngleImageView) v.findViewById(R.id.riv_activity_header);
				holder.tv_title = (TextView) v.findViewById(R.id.tv_my_activity_title);
				holder.tv_timer = (TextView) v.findViewById(R.id.tv_my_activity_timer);
				holder.tv_location = (TextView) v.findViewById(R.id.tv_my_activity_location);
				holder.tv_join = (TextView) v.findViewById(R.id.tv_my_activity_join);
				v.setTag(holder);
			} else {
				holder = (MyActivityHolder) v.getTag();
			}
			MyActivityBean myActivityBean=list.get(position);
			// A non-empty image gets the suffix "-avatar" before loading. An empty or null image
			// shows default_1 instead, so a recycled row does not keep its previous picture.
			if(!TextUtils.isEmpty(myActivityBean.image)){
				app.getImageLoader().displayImage(myActivityBean.image+"-avatar", holder.riv_header);
			}else{
				holder.riv_header.setImageResource(R.drawable.default_1);
			}
			holder.tv_title.setText(myActivityBean.subject);
			holder.tv_timer.setText(myActivityBean.docdate);
			holder.tv_location.setText(myActivityBean.city+" "+myActivityBean.place);
			// When number is 0, only applynumber is shown. Otherwise the remaining seats are also
			// shown as number minus applynumber; for example, number 50 and applynumber 12 shows
			// 38.
			if(myActivityBean.number==0){
				holder.tv_join.setText("已报名人数"+myActivityBean.applynumber);
			}else{
				holder.tv_join.setText("已报名人数"+myActivityBean.applynumber+",仅剩"+(myActivityBean.number-myActivityBean.applynumber)+"席位");
			}
			return v;
		}
	}
	
	/**
	 * Holds the five child views of one inflated row so that getView skips the findViewById
	 * lookups on reuse.
	 */
	private class MyActivityHolder{
		public RoundAngleImageView riv_header;
		public TextView tv_title;
		public TextView tv_timer;
		public TextView tv_location;
		public TextView tv_join;
	}
}

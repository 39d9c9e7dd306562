/*
 * Shows a paged, pull-to-refresh list of recommended experts that can be filtered by a keyword and
 * type picked on a search screen. A logged-in user can follow or unfollow each expert. loadExperts
 * sends whichever filter fields are non-empty plus a page number, and its callback appends to
 * experts and refreshes the adapter. Tapping a row's background opens SpaceActivity for a result,
 * and the follow state it returns is written into the entry at clickedIndex. Search results come
 * back through onActivityResult, set type and keyword, and reload from page 1.
 */
package com.lanvevia.activity.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultSearchActivity;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.widght.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ExpertActivity extends BaseActivity{
	@ViewInject(R.id.lv_expert)
	PullToRefreshListView expertListView;
	ExpertAdapter adapter;
	/**
	 * Position of the row whose background was tapped last; onActivityResult uses it to pick the
	 * expert whose follow state changes.
	 */
	private int clickedIndex;
	/**
	 * Request codes that tell apart results coming back from SpaceActivity and from the search
	 * screen.
	 */
	private static final int REQUEST_FOLLOW = 20;
	private static final int REQUEST_SEARCH = 50;
	
	@ViewInject(R.id.tv_title)
	TextView titleText;
	
	@ViewInject(R.id.tv_register)
	TextView registerText;
	
	@ViewInject(R.id.rl_scan)
	RelativeLayout scanLayout;
	
	@ViewInject(R.id.tv_scan)
	TextView scanText;
	
	@ViewInject(R.id.iv_search_null)
	ImageView emptyImage;

	/**
	 * Sent as filters only when non-empty, and both start empty.
	 */
	String talentTime = "";
	String score = "";
	/**
	 * Filled from the search screen's result, and cleared by pull-to-refresh and by tapping the
	 * empty-result image.
	 */
	private String type;
	private String keyword;
	
	List<AddressBook> experts = new ArrayList<AddressBook>();
	/**
	 * Last page requested. It is 0 after a reset and is incremented before each request.
	 */
	private int pageIndex = 0;
	
	@Override
	protected void initData() {
		
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		titleText.setText("达人推荐");
		registerText.setVisibility(View.INVISIBLE);
		
		expertListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without a network the refresh is cancelled: a toast is shown and the spinner
				// stopped, with no request. With a network the filters are cleared so the refresh
				// shows the unfiltered list.
				if(app.checkNetworkInfo()) {
					type = "";
					keyword = "";
					loadExperts(true);
				}
				else {
					app.toast("请检查网络链接");
					expertListView.onRefreshComplete();
				}
			}
		});
		expertListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Appends the next page with the current filters.
				loadExperts(false);
			}
		});
		loadExperts(true);
	}
	/**
	 * With reloadAll true, paging resets and the list is emptied and redrawn before the request.
	 * With false, items are kept and the next page is added.
	 */
	private void loadExperts(boolean reloadAll) {
		if(reloadAll) {
			pageIndex = 0;
			experts.clear();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		RequestParams params = new RequestParams(ApiUrls.getUrl("member/recommend_list"));
		// Collects each sent field as "name=value" in the same order as the body parameters, and
		// is passed to sendRequest with them.
		List<String> params2 = new ArrayList<String>();
		
		if(!TextUtils.isEmpty(talentTime)) {
			params.addBodyParameter("talent_time", talentTime);
			params2.add("talent_time="+talentTime);
		}
		if(!TextUtils.isEmpty(keyword)) {
			params.addBodyParameter("keyword", keyword);
			params2.add("keyword="+keyword);
		}
		if(!TextUtils.isEmpty(type)) {
			params.addBodyParameter("type", type);
			params2.add("type="+type);
		}
		if(!TextUtils.isEmpty(score)) {
			params.addBodyParameter("score", score);
			params2.add("score="+score);
		}
		// Pre-increment: the first request after a reset sends page 1.
		params.addBodyParameter("page", ""+(++pageIndex));
		params2.add("page="+pageIndex);
		
		sendRequest(params, params2, new HttpCallback(activity, false, true) {
			@Override
			public void success(String result) {
				try {
					JSONArray array = new JSONArray(result);
					
					for(int i = 0; i < array.length(); i++) {
						experts.add(JsonUtils.fromJson(array.getString(i), AddressBook.class));
					}
					
					if(adapter == null) {
						adapter = new ExpertAdapter(activity, experts);
						expertListView.setAdapter(adapter);
					}
					else {
						adapter.notifyDataSetChanged();
					}
					// The empty image shows only when page 1 returned nothing. An empty later page
					// hides it and leaves the earlier items in place; for example, page 1 with 0
					// items shows it, page 3 with 0 items does not.
					if(pageIndex == 1 && array.length() == 0){
						emptyImage.setVisibility(View.VISIBLE);
					}else {
						emptyImage.setVisibility(View.GONE);
					}
					// The refresh indicator is stopped after a successful parse and also in the
					// catch.
					expertListView.onRefreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					expertListView.onRefreshComplete();
				}
			}
		});
	}
	
	private class ExpertAdapter extends BaseListAdapter<AddressBook> {

		public ExpertAdapter(Context context, List<AddressBook> items) {
			super(context, items);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// No holder is used here, so every bind looks up all views with findViewById.
			if(convertView == null) {
				convertView = View.inflate(activity, R.layout.item_expert, null);
			}
			
			ImageView expertBg = (ImageView) convertView.findViewById(R.id.iv_expert_bg);
			CircleImageView header = (CircleImageView) convertView.findViewById(R.id.civ_header);
			TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
			TextView details = (TextView) convertView.findViewById(R.id.tv_details);
			TextView flowerCount = (TextView) convertView.findViewById(R.id.tv_flower_count);
			ImageView isOauth =  (ImageView) convertView.findViewById(R.id.iv_shiming);
			ImageView flag = (ImageView) convertView.findViewById(R.id.iv_flag);
			final ImageView follow = (ImageView) convertView.findViewById(R.id.iv_expert_attention);
			TextView remark = (TextView) convertView.findViewById(R.id.tv_expert_details);

			final AddressBook expert = list.get(position);
			// The background image loads only when bgimg is non-empty.
			if (!TextUtils.isEmpty(expert.bgimg)) {
				app.getImageLoader().displayImage(expert.bgimg, expertBg);
			}
			// realstatus shows or hides the verified badge.
			if(expert.realstatus){
				isOauth.setVisibility(View.VISIBLE);
			}else {
				isOauth.setVisibility(View.GONE);
			}
			app.getImageLoader().displayImage(expert.avatar_img, header);
			// The medal icon appears only when a medal url is present.
			if(TextUtils.isEmpty(expert.medal)){
				flag.setVisibility(View.GONE);
			}else {
				flag.setVisibility(View.VISIBLE);
				app.getImageLoader().displayImage(expert.medal, flag);
			}
			
			nickname.setText(expert.username);
			details.setText(expert.profession);
			flowerCount.setText(expert.score);
			if(TextUtils.isEmpty(expert.remark)){
				remark.setVisibility(View.GONE);
			}else {
				remark.setVisibility(View.VISIBLE);
				remark.setText(expert.remark);
			}
			
			// The follow button is hidden on the user's own entry. Otherwise its icon reflects
			// is_followed.
			if(expert.isMe) {
				follow.setVisibility(View.GONE);
			}
			else {
				follow.setVisibility(View.VISIBLE);

				if(expert.is_followed) {
					follow.setImageResource(R.drawable.attention_y);
				}
				else {
					follow.setImageResource(R.drawable.attention_n);
				}
			}
			
			// Listeners are set on every bind so a recycled row acts on its current position and
			// expert.
			expertBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isLogin()) {
						// Recorded before starting SpaceActivity so the result can be matched to
						// this row.
						clickedIndex = position;
						
						startActivityForResult(new Intent(activity, SpaceActivity.class).putExtra("uid", expert.uid), REQUEST_FOLLOW);
					}
				}
			});
			
			follow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isLogin()) {
						// The row's own icon is passed in so only this row changes when the
						// request succeeds.
						toggleFollow(expert, follow);
					}
				}
			});

			return convertView;
		}
	}

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.expert);
	}

	/** 关注或取消关注,成功后换图标 */
	private void toggleFollow(final AddressBook expert, final ImageView follow) {
		// The endpoint follows the current state: a followed expert calls exitFollower, otherwise
		// addFollower. is_followed flips only in success, so a failed request leaves the flag and
		// icon unchanged.
		RequestParams params = new RequestParams(ApiUrls.getUrl(expert.is_followed ? "Group/exitFollower" : "Group/addFollower"));
		params.addBodyParameter("fid", expert.uid);
		sendRequest(params, new HttpCallback(activity, false, true) {
			@Override
			public void success(String result) {
				expert.is_followed = !expert.is_followed;
				follow.setImageResource(expert.is_followed ? R.drawable.attention_y : R.drawable.attention_n);
				// The toast reads the already flipped flag, so it names the new state.
				app.toast(expert.is_followed ? "关注成功" : "取消关注");
			}
		});
	}
	
	@Event(value = { R.id.iv_back, R.id.rl_scan ,R.id.iv_search_null})
	public void onClick(View view) {
		switch (view.getId()) {
		// Tapping the empty-result image clears the filters and reloads from page 1.
		case R.id.iv_search_null:
			keyword = "";
			type = "";
			loadExperts(true);
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_scan:
			// Opens the search screen; its result arrives in onActivityResult under
			// REQUEST_SEARCH.
			startActivityForResult(new Intent(activity, ConsultSearchActivity.class), REQUEST_SEARCH);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored, so a cancelled search or profile visit keeps
		// the current list.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_FOLLOW:
				// Stores the follow state returned by SpaceActivity in the tapped expert, or false
				// when the extra is absent.
				experts.get(clickedIndex).is_followed = intent.getBooleanExtra("isFollowed", false);

				adapter.notifyDataSetChanged();
				
				break;
			case REQUEST_SEARCH:
				// Either value may be null if the extra is missing, and TextUtils.isEmpty treats
				// null as empty, so that filter is then left out of the request.
				type = intent.getStringExtra("type");
				keyword = intent.getStringExtra("search");

				// Shows the chosen keyword in the search bar before reloading with the new
				// filters.
				scanText.setText(keyword);
				
				loadExperts(true);
				break;
			}
		}
	}
}

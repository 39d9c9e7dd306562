/*
 * Shows a grid of expert type tags fetched from the server and hands the tag the user taps back to
 * the screen that opened this one. initData starts the load, and its callback fills expertTypes
 * and then creates or refreshes the adapter. A click on any row's checkbox puts that row's
 * LoveTagBean into the launching intent under "expert", sets RESULT_OK and finishes. The back
 * button only calls finish and sets no result of its own.
 */
package com.lanvevia.activity.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.api.ApiUrls;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.BaseListAdapter;
import com.lanvevia.bean.json.LoveTagBean;
import com.lanvevia.utils.HttpCallback;
import com.lanvevia.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SelectExpertTypeActivity extends BaseActivity {

	@ViewInject(R.id.tv_title)
	TextView titleText;
	
	@ViewInject(R.id.tv_register)
	TextView registerText;
	
	@ViewInject(R.id.iv_back)
	ImageView backButton;
	
	@ViewInject(R.id.gv_expert)
	GridView expertGrid;
	
	/**
	 * The adapter is built on this same list, so appending to it and calling notifyDataSetChanged
	 * is enough to show new tags.
	 */
	List<LoveTagBean> expertTypes = new ArrayList<LoveTagBean>();
	
	private SelectExpertTypeActivity.ExpertTypeAdapter adapter;
	/**
	 * The intent that started this screen, kept so it can be reused as the result intent that
	 * carries the picked tag.
	 */
	private Intent intent;
	@Override
    protected void initData() {
		intent = getIntent();
		titleText.setText("查找达人");
		registerText.setVisibility(View.INVISIBLE);
		loadExpertTypes();
    }
    
    @Event(value = { R.id.iv_back})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
    
    private void loadExpertTypes() {
    	// Clearing first means a repeated load replaces the tags instead of appending duplicates.
    	expertTypes.clear();
		RequestParams params = new RequestParams(ApiUrls.getUrl("Doings/summonedType"));
		// Passed to sendRequest together with params and left empty, because this request sends no
		// fields.
		List<String> params2 = new ArrayList<String>();
		
		sendRequest(params, params2, new HttpCallback(activity) {
			@Override
			public void success(String result) {
				try {
					JSONArray array = new JSONArray(result);
					for(int i = 0; i < array.length(); i++) {
						expertTypes.add(JsonUtils.fromJson(array.getString(i), LoveTagBean.class));
					}
					
					// The first successful response creates the adapter and attaches it to the
					// grid, and later responses only refresh it.
					if(adapter == null) {
						adapter = new ExpertTypeAdapter(activity, expertTypes);
						expertGrid.setAdapter(adapter);
					}
					else {
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
    }
    
    private class ExpertTypeAdapter extends BaseListAdapter<LoveTagBean> {

		public ExpertTypeAdapter(Context context, List<LoveTagBean> items) {
			super(context, items);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row brings its holder in its tag, so findViewById runs only when the row
			// is first inflated.
			SelectExpertTypeActivity.ExpertTypeHolder holder = null;
			
			if(convertView == null) {
				convertView = View.inflate(activity, R.layout.item_register_succeed, null);
				holder = new SelectExpertTypeActivity.ExpertTypeHolder();
				
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb);
				
				convertView.setTag(holder);
			}
			else {
				holder = (SelectExpertTypeActivity.ExpertTypeHolder) convertView.getTag();
			}
			final LoveTagBean tag = list.get(position);

			holder.checkBox.setText(tag.name);
			// A new listener is set on every bind, so a recycled checkbox returns the tag of its
			// current position and not the tag of the row it was created for.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					intent.putExtra("expert", tag);
					setResult(Activity.RESULT_OK, intent);
					
					// Finishing right after setResult returns the tag on the first tap.
					SelectExpertTypeActivity.this.activity.finish();
				}
			});
			
			return convertView;
		}
		
	}
    
    class ExpertTypeHolder {
    	CheckBox checkBox;
    }

	@Override
	protected void initLayout(Bundle savedInstanceState) {
		setContentView(R.layout.searchexperttype);
	}
}

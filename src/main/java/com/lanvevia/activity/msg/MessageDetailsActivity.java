/*
 * Shows the messages of one category, chosen by the "type" extra and headed by the "title" extra
 * that MessageActivity supplies. addListener does all the work: it sets the title, attaches a
 * DetailsAdapter over mMessages and posts the token and type to Api/Message/msgDetails. The
 * callback adds each object of the returned array and refreshes the adapter it gets back from the
 * ListView.
 */
package com.lanvevia.activity.msg;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某一类消息的列表, extras type, title
 */
public class MessageDetailsActivity extends BaseActivity {

	@ViewInject(R.id.tv_title)
	private TextView tv_title;
	@ViewInject(R.id.lv_message_details)
	private ListView lv_message_details;

	/**
	 * Filled only by the request callback in addListener. Entries are appended, not replaced.
	 */
	private List<JSONObject> mMessages = new ArrayList<JSONObject>();

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.message_details);
	}

	@Override
	protected void addListener() {
		// A missing "title" extra gives null, which setText shows as empty.
		tv_title.setText(getIntent().getStringExtra("title"));
		lv_message_details.setAdapter(new DetailsAdapter(mActivity, mMessages));
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		// The server chooses which category to return by this type value.
		params.addBodyParameter("type", getIntent().getStringExtra("type"));
		newNetData("Api/Message/msgDetails", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				try {
					JSONArray array = new JSONArray(info_data);
					for (int i = 0; i < array.length(); i++) {
						// A JSONException at entry i keeps entries 0 to i-1, and the adapter is
						// still refreshed afterwards.
						mMessages.add(array.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((DetailsAdapter) lv_message_details.getAdapter()).notifyDataSetChanged();
			}
		});
	}

	/**
	 * Left empty because the list is loaded in addListener, where the adapter is already attached.
	 */
	@Override
	protected void initDate() {
	}

	private class DetailsAdapter extends LVBaseAdapter<JSONObject> {

		public DetailsAdapter(Context context, List<JSONObject> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Inflated only when no recycled row is given. Both texts are set again each time.
			if (v == null) {
				v = View.inflate(mActivity, R.layout.item_message_details, null);
			}
			((TextView) v.findViewById(R.id.tv_content)).setText(list.get(position).optString("content"));
			((TextView) v.findViewById(R.id.tv_timer)).setText(list.get(position).optString("create_time"));
			return v;
		}
	}

	@Override
	@OnClick({ R.id.iv_back })
	public void onClick(View v) {
		outFinsh();
	}
}

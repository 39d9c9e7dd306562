/*
 * Lists message categories, each row showing an entry's title, content and count, and opens
 * MessageDetailsActivity for the tapped row. addListener builds the adapter over mMessages and
 * wires the item click. initDate posts the stored token to Api/Message/msgList and rebuilds
 * mMessages from the returned JSON array. The success callback uses mAdapter, so it must run after
 * addListener has created it.
 */
package com.lanvevia.activity.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
 * 消息中心: 每类消息一行(标题, 最新一条, 未读数), 点击进入该类消息列表
 */
public class MessageActivity extends BaseActivity {

	@ViewInject(R.id.lv_message)
	private ListView lv_message;

	/**
	 * The same list object is read by the adapter and the click handler, so a row's position is
	 * always an index into it.
	 */
	private List<JSONObject> mMessages = new ArrayList<JSONObject>();
	private MessageAdapter mAdapter;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.message);
	}

	@Override
	protected void addListener() {
		mAdapter = new MessageAdapter(mActivity, mMessages);
		lv_message.setAdapter(mAdapter);
		lv_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mActivity, MessageDetailsActivity.class);
				// MessageDetailsActivity reads "type" and "title" back from these extras;
				// optString gives an empty string for a missing key.
				intent.putExtra("type", mMessages.get(position).optString("type"));
				intent.putExtra("title", mMessages.get(position).optString("title"));
				inActivity(intent, false);
			}
		});
	}

	// 回到页面时刷新未读数
	@Override
	protected void initDate() {
		RequestParams params = new RequestParams();
		// An empty token is sent when none is stored in the settings.
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		newNetData("Api/Message/msgList", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				// Cleared first, so a repeat request replaces rows instead of adding to them. If
				// parsing fails part way, the objects read before the bad entry stay in the list.
				mMessages.clear();
				try {
					JSONArray array = new JSONArray(info_data);
					for (int i = 0; i < array.length(); i++) {
						mMessages.add(array.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Also runs after a parse failure, so the list then shows whatever was kept,
				// possibly nothing.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	private class MessageAdapter extends LVBaseAdapter<JSONObject> {

		public MessageAdapter(Context context, List<JSONObject> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row keeps its old texts and visibility, so every field is set again
			// below.
			if (v == null) {
				v = View.inflate(mActivity, R.layout.item_message, null);
			}
			JSONObject message = list.get(position);
			((TextView) v.findViewById(R.id.tv_type)).setText(message.optString("title"));
			((TextView) v.findViewById(R.id.tv_last_message)).setText(message.optString("content"));
			TextView tv_message_count = (TextView) v.findViewById(R.id.tv_message_count);
			tv_message_count.setText(message.optString("count"));
			// Only the exact text "0" hides the count. A missing count gives "" and leaves the
			// view visible with no text.
			tv_message_count.setVisibility("0".equals(message.optString("count")) ? View.GONE : View.VISIBLE);
			return v;
		}
	}

	@Override
	@OnClick({ R.id.iv_back })
	public void onClick(View v) {
		outFinsh();
	}
}

/*
 * Shows a text chat with one account through EMChatManager and sends new text messages to it.
 * initView reads the peer account from "userId". addListener sets the title and attaches the
 * adapter. initDate, and each send, call refresh, which reloads every message of that conversation
 * into mMessages. refresh uses both toChatUsername and mAdapter, so it can only run after initView
 * and addListener.
 */
package com.lanvevia.activity.msg.hx.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.base.LVBaseAdapter;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 环信聊天页面
 * extras: userId 对方环信帐号, username 对方昵称(标题), toOther 对方uid
 */
public class ChatActivity extends BaseActivity {

	@ViewInject(R.id.name)
	private TextView name;
	@ViewInject(R.id.list)
	private ListView list;
	@ViewInject(R.id.et_sendmessage)
	private EditText et_sendmessage;

	/**
	 * Set once in initView. It names the conversation to read and is also the receiver of each
	 * sent message.
	 */
	private String toChatUsername;
	private List<EMMessage> mMessages = new ArrayList<EMMessage>();
	private MessageAdapter mAdapter;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_chat);
		toChatUsername = getIntent().getStringExtra("userId");
	}

	@Override
	protected void addListener() {
		name.setText(getIntent().getStringExtra("username"));
		mAdapter = new MessageAdapter(mActivity, mMessages);
		list.setAdapter(mAdapter);
	}

	@Override
	protected void initDate() {
		refresh();
	}

	// 从会话里取出全部消息
	private void refresh() {
		// Rebuilt from the conversation each time, so repeated refreshes never duplicate entries.
		mMessages.clear();
		mMessages.addAll(EMChatManager.getInstance().getConversation(toChatUsername).getAllMessages());
		mAdapter.notifyDataSetChanged();
		// Scrolls to the last entry; with three messages it selects position 2.
		list.setSelection(mMessages.size() - 1);
	}

	@Override
	@OnClick({ R.id.btn_send })
	public void onClick(View v) {
		String content = et_sendmessage.getText().toString().trim();
		// Trimmed first, so input made only of whitespace sends nothing, and the text sent is the
		// trimmed one.
		if (TextUtils.isEmpty(content)) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		message.setReceipt(toChatUsername);
		EMChatManager.getInstance().sendMessage(message);
		// Reached only if sendMessage returns without throwing, so a failed send keeps the typed
		// text.
		et_sendmessage.setText("");
		refresh();
	}

	private class MessageAdapter extends LVBaseAdapter<EMMessage> {

		public MessageAdapter(Context context, List<EMMessage> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				// All rows use the same layout. Only the text is replaced on reuse.
				v = View.inflate(mActivity, R.layout.row_sent_message, null);
			}
			((TextView) v.findViewById(R.id.tv_chatcontent)).setText(((TextMessageBody) list.get(position).getBody()).getMessage());
			return v;
		}
	}
}

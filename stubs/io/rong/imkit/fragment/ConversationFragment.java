// Plain stand-in for the RongCloud IM conversation fragment in this project, built in code: a ListView of the
// texts of the messages RongIMClient keeps for the conversation named by setUri, and an input bar that sends a
// text message through RongIM (nothing is received).
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Locale;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {
	private Uri uri;
	private ArrayAdapter<String> adapter;

	/** rong://<package>/conversation/<type>?targetId=.. */
	public void setUri(Uri uri) {
		this.uri = uri;
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(inflater.getContext());
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(inflater.getContext());
		adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		LinearLayout bar = new LinearLayout(inflater.getContext());
		final EditText input = new EditText(inflater.getContext());
		bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
		Button send = new Button(inflater.getContext());
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uri == null || input.getText().toString().trim().isEmpty()) {
					return;
				}
				Message m = Message.obtain(uri.getQueryParameter("targetId"), type(), new TextMessage(input.getText().toString()));
				input.setText("");
				RongIM.getInstance().sendMessage(m, null, null, new IRongCallback.ISendMessageCallback() {
					@Override
					public void onAttached(Message message) {
					}

					@Override
					public void onSuccess(Message message) {
						refresh();
					}

					@Override
					public void onError(Message message, RongIMClient.ErrorCode errorCode) {
					}
				});
			}
		});
		bar.addView(send);
		root.addView(bar);
		refresh();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private Conversation.ConversationType type() {
		// Only a "private" segment resolves, as this stub's enum holds just PRIVATE; "group" and
		// other types throw IllegalArgumentException, unlike the library, whose ConversationType
		// also has group and other types.
		return Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
	}

	private void refresh() {
		if (adapter == null || uri == null) {
			return;
		}
		adapter.clear();
		for (Message m : RongIMClient.getInstance().getMessages(type(), uri.getQueryParameter("targetId"))) {
			// Non-text content is dropped, whereas the library's fragment also shows image, voice
			// and other message types.
			if (m.getContent() instanceof TextMessage) {
				adapter.add(((TextMessage) m.getContent()).getContent());
			}
		}
	}
}

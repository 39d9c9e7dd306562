// Plain stand-in for the RongCloud IM conversation fragment in this project: a ListView, built in code, of the
// texts of the messages RongIMClient keeps for the conversation named by setUri (no input bar, nothing received).
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Locale;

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
		ListView list = new ListView(inflater.getContext());
		adapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		refresh();
		return list;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		if (adapter == null || uri == null) {
			return;
		}
		Conversation.ConversationType type = Conversation.ConversationType.valueOf(
				uri.getLastPathSegment().toUpperCase(Locale.US));
		adapter.clear();
		for (Message m : RongIMClient.getInstance().getMessages(type, uri.getQueryParameter("targetId"))) {
			if (m.getContent() instanceof TextMessage) {
				adapter.add(((TextMessage) m.getContent()).getContent());
			}
		}
	}
}

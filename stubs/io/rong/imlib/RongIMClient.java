// Plain stand-in for the RongCloud IM client in this project: keeps the messages sent in this process in a
// static in-memory list (no server, nothing is received or persisted).
package io.rong.imlib;

import java.util.ArrayList;
import java.util.List;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class RongIMClient {
	private static final RongIMClient instance = new RongIMClient();
	private static final List<Message> messages = new ArrayList<Message>();
	private static int lastId;

	public static RongIMClient getInstance() {
		return instance;
	}

	/** Gives the message a local id and keeps it. */
	public synchronized void store(Message message) {
		message.setMessageId(++lastId);
		messages.add(message);
	}

	public synchronized void deleteMessages(int[] messageIds) {
		for (int id : messageIds) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (messages.get(i).getMessageId() == id) {
					messages.remove(i);
				}
			}
		}
	}

	/** The stored messages of one conversation, oldest first. */
	public synchronized List<Message> getMessages(Conversation.ConversationType type, String targetId) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : messages) {
			if (m.getConversationType() == type && m.getTargetId() != null && m.getTargetId().equals(targetId)) {
				list.add(m);
			}
		}
		return list;
	}

	public enum ErrorCode {
	}
}

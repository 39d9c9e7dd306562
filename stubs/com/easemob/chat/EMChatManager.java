// Plain stand-in for the Easemob chat SDK in this project: there is no chat server; messages sent are kept in memory,
// one conversation per user name, so a chat screen shows what was sent. Logout does nothing.
package com.easemob.chat;

import java.util.HashMap;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, EMConversation> conversations = new HashMap<>();

	public static EMChatManager getInstance() {
		return instance;
	}

	public void logout() {
	}

	public synchronized EMConversation getConversation(String username) {
		EMConversation c = conversations.get(username);
		if (c == null) {
			c = new EMConversation();
			conversations.put(username, c);
		}
		return c;
	}

	public void sendMessage(EMMessage message) {
		getConversation(message.getReceipt()).getAllMessages().add(message);
	}
}

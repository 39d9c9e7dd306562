// Plain stand-in for the Easemob chat SDK in this project: the messages of one conversation, in send order.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
	private final List<EMMessage> messages = new ArrayList<>();

	public List<EMMessage> getAllMessages() {
		return messages;
	}
}

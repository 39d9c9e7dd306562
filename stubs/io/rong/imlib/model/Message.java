// Plain stand-in for the RongCloud IM message in this project: target, conversation type, content and local id.
package io.rong.imlib.model;

public class Message {
	private String targetId;
	private Conversation.ConversationType conversationType;
	private MessageContent content;
	private int messageId;

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message m = new Message();
		m.targetId = targetId;
		m.conversationType = type;
		m.content = content;
		return m;
	}

	public String getTargetId() {
		return targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public MessageContent getContent() {
		return content;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
}

// Plain stand-in for the Easemob chat SDK in this project: a chat message's type, sender, receiver and text body.
package com.easemob.chat;

public class EMMessage {
	private Type type;
	private String from;
	private String receipt;
	private TextMessageBody body;

	public static EMMessage createSendMessage(Type type) {
		EMMessage m = new EMMessage();
		m.type = type;
		return m;
	}

	public Type getType() {
		return type;
	}

	public String getFrom() {
		return from;
	}

	public String getReceipt() {
		return receipt;
	}

	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}

	public void addBody(TextMessageBody body) {
		this.body = body;
	}

	public TextMessageBody getBody() {
		return body;
	}

	public enum Type {
		TXT
	}
}

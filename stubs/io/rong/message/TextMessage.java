// Plain stand-in for the RongCloud IM text message in this project: text plus an extra string.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
	private final String content;
	private String extra;

	public TextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}

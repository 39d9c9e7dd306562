/*
 * Gives a short text for a chat message: the body text when the message is of type TXT and has a
 * body, otherwise an empty string.
 */
package com.lanvevia.activity.msg.hx.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;

public class CommonUtils {
	/** 消息摘要:文字消息的内容 */
	public static String getMessageDigest(EMMessage message, Context context) {
		if (message.getType() == EMMessage.Type.TXT && message.getBody() != null) {
			return message.getBody().getMessage();
		}
		return "";
	}
}

// Plain stand-in for the RongCloud IM callbacks in this project (only the send-message callback).
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

	interface ISendMessageCallback {
		void onAttached(Message message);

		void onSuccess(Message message);

		void onError(Message message, RongIMClient.ErrorCode errorCode);
	}
}

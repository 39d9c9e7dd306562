// Plain stand-in for the RongCloud IM kit (RongIM) in this project: no IM server. startPrivateChat opens the
// app's own chat screen through the rong:// intent; sendMessage only keeps the message in memory (RongIMClient).
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

public class RongIM {
	private static final RongIM instance = new RongIM();

	public static RongIM getInstance() {
		return instance;
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	/** Opens rong://<package>/conversation/private?targetId=..&title=.. (mapped to the chat screen by the manifest). */
	public void startPrivateChat(Context context, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
				.appendPath("conversation").appendPath("private")
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** Stores the message locally, then answers onAttached and onSuccess on the main thread. */
	public void sendMessage(final Message message, String pushContent, String pushData,
			final IRongCallback.ISendMessageCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				RongIMClient.getInstance().store(message);
				if (callback != null) {
					callback.onAttached(message);
					callback.onSuccess(message);
				}
			}
		});
	}
}

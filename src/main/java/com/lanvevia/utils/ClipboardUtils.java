/*
 * Copies a TextView's current text to the system clipboard.
 */
package com.lanvevia.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

public class ClipboardUtils {
	/** 复制 TextView 的文字 */
	public static void copyText(Context context, TextView textView) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has a null label and replaces whatever was on the clipboard before.
		cm.setPrimaryClip(ClipData.newPlainText(null, textView.getText()));
	}
}

/*
 * A popup of three buttons from reason_popup that share one click listener, which tells them apart
 * by view id; setButtonTexts relabels them in order.
 */
package com.lanvevia.widght;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lanvevia.R;

/** A popup of three reason buttons (btn_ms_one/two/three); clicks go to the given listener. */
public class ReasonPopup extends PopupWindow {
	private static final int[] BUTTON_IDS = {R.id.btn_ms_one, R.id.btn_ms_two, R.id.btn_ms_three};

	public ReasonPopup(Context context, View.OnClickListener listener) {
		// The last argument makes the window focusable, so it takes key input such as back.
		super(LayoutInflater.from(context).inflate(R.layout.reason_popup, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		for (int id : BUTTON_IDS) {
			getContentView().findViewById(id).setOnClickListener(listener);
		}
	}

	public void setButtonTexts(String one, String two, String three) {
		String[] texts = {one, two, three};
		// Texts map in order to BUTTON_IDS; each id must be a Button in the layout, or the cast
		// fails.
		for (int i = 0; i < 3; i++) {
			((Button) getContentView().findViewById(BUTTON_IDS[i])).setText(texts[i]);
		}
	}
}

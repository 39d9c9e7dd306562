/*
 * Builds a dialog-styled activity in code: a message made from HTML above a right-aligned row of
 * one or two buttons. Each button sets its own result code and finishes, so the caller reads the
 * choice from the result.
 */
package com.lanvevia.activity.msg.hx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 对话框样式的提示页。extras: "msg" 内容(可含 html),"btn_ok" 确定按钮文字,
 * "cancel"/"isCanceShow" 或给了 "cancle"(第二个按钮文字)时显示第二个按钮。
 * 确定返回 RESULT_OK,第二个按钮返回 DIALOG_cancel。
 */
public class AlertDialog extends Activity {
	/**
	 * Result code of the second button. The value 2 differs from RESULT_OK (-1) and from
	 * RESULT_CANCELED (0), which a back press returns.
	 */
	public static final int DIALOG_cancel = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window is created with the dialog theme.
		setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// 16dp in pixels, for example 32 at density 2.0. The cast drops any fraction.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView message = new TextView(this);
		// String.valueOf keeps a null from reaching fromHtml when "msg" is absent.
		message.setText(Html.fromHtml(String.valueOf(intent.getStringExtra("msg"))));
		root.addView(message);
		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.END);
		root.addView(buttons);
		// Any one of the three extras is enough. A "cancle" text alone shows the button without
		// either flag.
		if (intent.getBooleanExtra("cancel", false) || intent.getBooleanExtra("isCanceShow", false)
				|| intent.getStringExtra("cancle") != null) {
			// Added before the OK button, so it sits to its left.
			addButton(buttons, intent.getStringExtra("cancle"), "取消", DIALOG_cancel);
		}
		addButton(buttons, intent.getStringExtra("btn_ok"), "确定", RESULT_OK);
		setContentView(root);
	}

	private void addButton(LinearLayout parent, String text, String defText, final int resultCode) {
		Button button = new Button(this);
		// A null text falls back to defText, so a button never ends up unlabelled.
		button.setText(text == null ? defText : text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish, so the caller gets this code and not
				// RESULT_CANCELED.
				setResult(resultCode);
				finish();
			}
		});
		parent.addView(button);
	}
}

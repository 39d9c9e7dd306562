/*
 * Hides the soft keyboard for a view's window and checks phone-number format.
 */
package com.lanvevia.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class FunctionUtils {
	/** 收起软键盘 */
	public static void HideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/** 11 位手机号 */
	public static boolean checkPhone(String phone) {
		// matches needs the whole string to be a 1 then exactly ten digits; null gives false.
		return phone != null && phone.matches("1\\d{10}");
	}
}

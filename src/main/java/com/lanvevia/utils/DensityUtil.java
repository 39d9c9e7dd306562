/*
 * Converts dp to whole pixels with the display density.
 */
package com.lanvevia.utils;

import android.content.Context;

public class DensityUtil {
	/** dp 转 px */
	public static int pid2px(Context context, int dp) {
		// Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 is 27.5, which
		// gives 28.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}

/*
 * Formats epoch milliseconds with the caller's SimpleDateFormat, in that format's time zone.
 */
package com.lanvevia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	/** 毫秒时间按格式显示 */
	public static String getTime(long millis, SimpleDateFormat format) {
		return format.format(new Date(millis));
	}
}

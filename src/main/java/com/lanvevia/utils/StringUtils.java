/*
 * Removes characters beyond U+FFFF, such as most emoji, then trims; null gives an empty string.
 */
package com.lanvevia.utils;

public class StringUtils {
	/** 去掉表情等四字节字符(服务器存不下)和首尾空白 */
	public static String filter(String s) {
		return s == null ? "" : s.replaceAll("[\\x{10000}-\\x{10FFFF}]", "").trim();
	}
}

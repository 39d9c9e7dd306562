/*
 * Serializable holder for one column entry, with all five values as public String fields and no
 * logic.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * 发现栏目
 */
public class FindHomeColumnBean implements Serializable {
	private static final long serialVersionUID = -3169351434998697773L;

	public String id;
	public String title;
	public String f_title;
	public String cover;
	public String url;
}

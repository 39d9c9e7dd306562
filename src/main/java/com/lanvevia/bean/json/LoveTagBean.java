/*
 * Serializable holder for one tag, with is_selected false until set.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class LoveTagBean implements Serializable {
	private static final long serialVersionUID = -1176360433200188226L;
	public String id;
	public String name;
	public String detail;
	public boolean is_selected;
	
}

/*
 * Serializable holder for one featured person entry; every field is a public String, so numbers
 * such as post_num and price arrive as text.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * 发现首页达人
 */
public class FindHomeDarenBean implements Serializable {
	private static final long serialVersionUID = -1119612918027385408L;

	public String post_num;
	public String uid;
	public String url;
	public String id;
	public String gender;
	public String profession;
	public String username;
	public String avatar_img;
	public String price;
	public String title;
	public String cover;
	public String bgimg;
	public String adept;
	public String incity;
	
}

/*
 * Serializable holder of one contact's profile strings, an isAttention flag, remak, last_type,
 * last_text and mutual.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class LinkManBean implements Serializable{
	public String uid;
	public String username;
	public String avatar_img;
	public String m_level;
	public String gender;
	public String profession;
	public String inprovince;
	public boolean isAttention;
	public String remak;
	public String last_type;
	public String last_text;
	public String mutual;
}

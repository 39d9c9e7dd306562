/*
 * Serializable holder of one activity entry. Unlike ActivityBean, number and applynumber are ints
 * here, and is_me and isselected are flags.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class MyActivityBean implements Serializable{
	public String aid;
	public String cuid;
	public String subject;
	public String image;
	public String docdate;
	public String city;
	public String place;
	public int number;
	public int applynumber;
	public String avatar_img;
	public String username;
	public String m_level;
	public boolean is_me;
	public boolean isselected;
	public String viewnum;
	public String state;
	public String fee;
}

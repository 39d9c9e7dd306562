/*
 * Serializable holder of one activity's data in public fields. All of them are strings except
 * starttime, a long, and five boolean flags, and instances can travel in Intent extras.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class ActivityBean implements Serializable{
	public String id;
	public String uid;
	public String subject;
	public String content;
	public String image;
	public String is_cover;
	public String keywords;
	public String m_level;
	public String avatar_img;
	public String username;
	public long starttime;
	public String joinEndTime;
	public String province;
	public String city;
	public String place;
	public String number;
	public String applynumber;
	public String goodnum;
	public String phone;
	public boolean is_me;
	public boolean is_appoint;
	public boolean isGood;
	public boolean isFavorite;
	public boolean isApply;
	public String end_time_zh;
	public String cover;
	public String url;
	public String sign;
}

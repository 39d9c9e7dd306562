/*
 * Serializable holder of one joined user's profile, all string fields.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class ActivityJoinBean implements Serializable{
	public String uid;
	public String username;
	public String avatar_img;
	public String gender;
	public String inprovince;
	public String m_level;
	public String mobile;
	public String profession;
}

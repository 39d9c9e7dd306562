/*
 * Serializable holder of one user's profile strings, such as interest, resource, verify and
 * fansCount, with a mutable isSelect flag.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class RegisterRecommend implements Serializable{
	public String uid;
	public String username;
	public String gender;
	public String inprovince;
	public String interest;
	public String profession;
	public String resource;
	public String verify;
	public String fansCount;
	public String actImg;
	public String avatar_img;
	public String m_level;
	public boolean isSelect;
}

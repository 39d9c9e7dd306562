/*
 * Serializable holder of one person's profile strings, remark, last_type and last_text, plus an
 * isCheck flag.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class SelectPersonS implements Serializable{
	public String uid;
	public String username;
	public String avatar_img;
	public String m_level;
	public String gender;
	public String profession;
	public String inprovince;
	public String interest;
	public String remark;
	public String last_type;
	public String last_text;
	public boolean isCheck;
}

/*
 * Serializable contact entry with string fields, seven boolean flags and an int black_uid. Every
 * field is public and mutable, so flags such as isSelect can be set directly on an entry.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class AddressBook implements Serializable{
	public String id;
	public String uid;
	public String username;
	public String account;
	public String phone;
	public String addrname;
	public String avatar_img;
	public String gender;
	public String m_level;
	public String profession;
	public boolean realstatus;
	public boolean talent;
	public String tag_talent;
	public boolean in_contacts;
	public String common_count;
	public String distance;
	public boolean is_follow;
	public boolean is_followed;
	public boolean isMe;
	public boolean isSelect;
	public String bgimg;
	public String medal;
	public String score;
	public String remark;
	public int black_uid;
}

/*
 * Serializable holder for one submitted record, with its status, content, remark and picture
 * alongside the submitter's name, avatar and profession, all public strings.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class GaoBoShiBean implements Serializable{
	private static final long serialVersionUID = -1997313352598155015L;
	
	public String add_time;
	public String id;
	
	public String uid;
	public String status;
	public String content;
	public String remark;
	
	public String pic;
	public String username;
	public String avatar_img;
	public String profession;
	public String gbstel;
	
	@Override
	public String toString() {
		// Each value is wrapped in single quotes, so a null field prints as 'null'; gbstel is not
		// part of the output.
		return "GaoBoShiBean{" +
				"add_time='" + add_time + '\'' +
				", id='" + id + '\'' +
				", uid='" + uid + '\'' +
				", status='" + status + '\'' +
				", content='" + content + '\'' +
				", remark='" + remark + '\'' +
				", pic='" + pic + '\'' +
				", username='" + username + '\'' +
				", avatar_img='" + avatar_img + '\'' +
				", profession='" + profession + '\'' +
				'}';
	}
}

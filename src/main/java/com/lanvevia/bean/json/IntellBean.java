/*
 * Serializable holder for one post with its subject, summary and images, together with its
 * author's profile, kept as public fields that are almost all strings, so counts, flags and times
 * come through as text; toString dumps them for logging.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class IntellBean implements Serializable{
	private static final long serialVersionUID = -4169351434998697983L;
	public String id;
	public String uid;
	public String subject;
	public String summary;
	public String cate_id;
	public String images;
	public String cover;
	public String viewnum;
	public String goodnum;
	public String dateline;
	/**
	 * is_access, mobilestatus, realstatus and talent are strings rather than booleans, so checks
	 * on them compare text instead of testing a flag.
	 */
	public String is_access;
	public String reason;
	public String username;
	public String account;
	public String mobilestatus;
	public String realstatus;
	public String last_login_time;
	public String avatar_img;
	public String score;
	public String talent;

	public String talent_time;
	public String gender;
	public String interest;
	public String profession;
	public String remark;
	public String tag_talent;
	public String talent_remark;
	public String medal;
	public String adept;
	public String bgimg;
	/**
	 * The only primitive field; it stays false when no value is set.
	 */
	public boolean is_followed;
	public String content;
	public String status;

	@Override
	public String toString() {
		// Values are joined without quotes, so a null prints as null; status is the one field not
		// included.
		return "IntellBean [id=" + id + ", uid=" + uid + ", subject=" + subject + ", summary=" + summary + ", cate_id=" + cate_id + ", images=" + images + ", cover=" + cover + ", viewnum=" + viewnum + ", goodnum=" + goodnum + ", dateline=" + dateline + ", is_access=" + is_access + ", reason=" + reason + ", username=" + username + ", account=" + account + ", mobilestatus=" + mobilestatus + ", realstatus=" + realstatus + ", last_login_time=" + last_login_time
				+ ", avatar_img=" + avatar_img + ", score=" + score + ", talent=" + talent + ", talent_time=" + talent_time + ", gender=" + gender + ", interest=" + interest + ", profession=" + profession + ", remark=" + remark + ", tag_talent=" + tag_talent + ", talent_remark=" + talent_remark + ", medal=" + medal + ", adept=" + adept + ", bgimg=" + bgimg + ", is_followed=" + is_followed + ", content=" + content + "]";
	}

}

/*
 * Serializable data holder for one enrollment entry that exposes its values as public fields and
 * overrides toString to dump them for logs; it has no validation or other behavior.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * 达人报名
 */
public class EnrollBean implements Serializable {
	private static final long serialVersionUID = -467062660085840675L;

	public String uid;

	public String adept;

	/**
	 * The flags in this class are Boolean wrappers, so they stay null when never assigned, and
	 * unboxing one in a condition throws NullPointerException.
	 */
	public Boolean isselected;

	public String avatar_img;

	public Boolean talent;

	public String complete_rate;

	public String remark;

	public String score;

	public String sel_consult;

	public String consult_good;

	public String consult_bad;

	public String apply_consult;

	public String rec_consult;

	public Boolean is_followed;// 是否关注此人

	public String username;

	public Boolean realstatus;

	public String bind_phone;

	public String gender;

	public String inprovince;

	public String profession;

	public String ch_time;

	public String rec_count;

	public String reced_consult;

	public Boolean is_view;

	public Boolean is_me;
	
	@Override
	public String toString() {
		// super.toString() runs Object's version, the class name plus '@' and a hex hash, so it
		// does not call this method again; hashCode() is the identity hash because it is not
		// overridden here.
		return "EnrollBean [uid=" + uid + ", isselected=" + isselected + ", remark=" + remark + ", sel_consult=" + sel_consult + ", consult_good=" + consult_good + ", consult_bad=" + consult_bad + ", apply_consult=" + apply_consult + ", rec_consult=" + rec_consult + ", is_followed=" + is_followed + ", username=" + username + ", realstatus=" + realstatus + ", avatar_img=" + avatar_img + ", talent=" + talent + ", bind_phone=" + bind_phone + ", gender=" + gender + ", inprovince=" + inprovince + ", profession=" + profession + ", ch_time=" + ch_time + ", complete_rate=" + complete_rate + ", rec_count="
				+ rec_count + ", is_view=" + is_view + ", is_me=" + is_me + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + ", toString()=" + super.toString() + "]";
	}

}

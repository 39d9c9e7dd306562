/*
 * Serializable holder of one consult: mostly string fields and boolean flags, plus a SelectedUser,
 * a list of apply_user_info and a list of Log steps. The nested classes are Serializable too, so
 * the whole tree can go into one Intent extra.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

/**
 * Serves both the older consult views (clist/view) and the newer ones (myConsult and the consult
 * detail), so it carries the fields of both.
 */
public class ConsultBean implements Serializable{
	public String cid;
	public String uid;
	public String author;
	public String avatar_img;
	public String m_level;
	public String gender;
	public String subject;
	public String content;
	public String add_content;
	public String imgs;
	public String advisory_fee;
	public String price;
	public String dateline;
	public String dateline_zh;
	public String end_time;
	public String end_time_zh;
	public String province;
	public String city;
	public String status;
	public String status_zh;
	public String type;
	public String typename;
	public String type_name;
	public String is_public;
	public String can_apply;
	public String applynumber;
	public String recommendnumber;
	public String viewnum;
	public String replynum;
	public String telephone;
	public String easemob_user;
	public String kefu_id;
	public String psu;
	public String oid;
	public String days;
	public String submitdate;
	public boolean is_me;
	public boolean isselect_me;
	public boolean can_edit;
	public boolean isFavorite;
	public boolean is_over;
	public boolean is_done;
	public boolean can_delay;
	public boolean can_evalutaion;
	/**
	 * Stays null unless the data supplies it. Unlike the other user types it carries bind_phone.
	 */
	public SelectedUser selected_user;
	/**
	 * Each entry holds app_uid, app_avatar and the app_isselectme flag.
	 */
	public List<apply_user_info> apply_user_info;
	public List<Log> log;

	public static class SelectedUser implements Serializable{
		public String uid;
		public String username;
		public String avatar_img;
		public String profession;
		public String bind_phone;
	}

	public static class apply_user_info implements Serializable{
		public String app_uid;
		public String app_avatar;
		public boolean app_isselectme;
	}

	/**
	 * One step: title, mark, add_time_cn and the is_now flag.
	 */
	public static class Log implements Serializable{
		public String title;
		public String mark;
		public String add_time_cn;
		public boolean is_now;
		/** Set by the screen for steps already reached; not in the JSON. */
		public boolean isShow;
	}
}

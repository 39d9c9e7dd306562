/*
 * Serializable holder of one circle post: author fields, content, images, place, good_num and
 * reply_num, an isGood flag, and its reply_datas as CircleComment entries.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

public class GaoCircleBean implements Serializable{
	public String id;
	public String uid;
	public String username;
	public String avatar_img;
	public String m_level;
	public String dateline;
	public String content;
	public String images;
	public String place;
	public String good_num;
	public String reply_num;
	public boolean isGood;
	public List<CircleComment> reply_datas;
}

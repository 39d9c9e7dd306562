/*
 * Serializable holder of one comment: the poster's profile strings plus dateline, re_content and
 * image.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class ActivityCommentBean implements Serializable{
	public String uid;
	public String username;
	public String avatar_img;
	public String gender;
	public String m_level;
	public String profession;
	public String dateline;
	public String re_content;
	public String image;
}

/*
 * Plain serializable data holder for one reply: public fields with no logic, mostly strings, with
 * realstatus and talent as primitive booleans that default to false.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * 回应实体，记录实体。
 */
public class ConsultCommentBean implements Serializable{
	private static final long serialVersionUID = 8519717056259501724L;
	
	public String id;
	public String uid;
	public String re_content;
	public String dateline;
	public String username;
	public boolean realstatus;
	public String avatar_img;
	public boolean talent;
	public String gender;
	public String profession;
	public String tag_talent;
	public String m_level;
	public String image;
}

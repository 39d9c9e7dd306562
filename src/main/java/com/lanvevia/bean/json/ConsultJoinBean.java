package com.lanvevia.bean.json;

import java.io.Serializable;

/**
 * Serializable, so it can travel in an Intent or Bundle extra.
 */
public class ConsultJoinBean implements Serializable{
	public String uid;
	public String username;
	public String avatar_img;
	public String gender;
	public String m_level;
	public String profession;
	public String inprovince;
	public String telephone;
	public boolean isselected;
}

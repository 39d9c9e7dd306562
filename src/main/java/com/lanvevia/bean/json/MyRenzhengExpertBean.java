/*
 * Combines a summary count object, a list of entries and a permit flag into one serializable
 * response; both nested classes are non-static, so each of their instances holds a reference to an
 * outer object.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

/**
 * 我的认证专家
 */
public class MyRenzhengExpertBean implements Serializable {
	private static final long serialVersionUID = -8176311114473948382L;

	public RenzhengCount count;

	public List<RenzhengList> list;

	public boolean permit;

	public class RenzhengCount {
		public String help_count;
		public String score;
		public String in_consult;
		public String apply_consult;
		public String rec_consult;
	}
	
	public class RenzhengList {
		public String count;
		public String id;
		public String img;
		public String tname;
		public String name;
	}
	
}

/*
 * Holds two public lists of plain records, Column and Daren, with all-string fields; the whole
 * object graph is Serializable.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.ArrayList;

public class FindHomeBean implements Serializable {

	private static final long serialVersionUID = -4169351434998697773L;
	
	/**
	 * Neither list is initialized here, so either may be null until assigned.
	 */
	public ArrayList<Column> columns;
	public ArrayList<Daren> darens;

	/**
	 * Being non-static, each Column or Daren keeps a reference to its enclosing FindHomeBean,
	 * which is serialized along with it.
	 */
	public class Column implements Serializable {

		private static final long serialVersionUID = -3169351434998697773L;

		public String id;
		public String title;
		public String f_title;
		public String cover;
		public String url;

	}
	
	public class Daren implements Serializable {

		private static final long serialVersionUID = -2169351434998697773L;

		public String id;
		public String uid;
		public String username;
		public String title;
		public String incity;
		public String gender;
		public String profession;
		public String adept;
		public String cover;
		public String bgimg;
		public String avatar_img;
		public String post_num;
		public String price;
		public String url;

	}


	
}

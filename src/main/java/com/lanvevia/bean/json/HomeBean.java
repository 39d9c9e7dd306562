/*
 * Groups the banner, consult, type and featured-person lists of one home screen response.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

public class HomeBean implements Serializable {

	private static final long serialVersionUID = -5096839430198805260L;
	
	public List<BannerBean> bannerList;
	public List<ConsultBean> consultList;
	public List<ConsultType> type;
	public List<FindHomeDarenBean> serviceList;
	
	/**
	 * Non-static inner class, so each banner holds a reference to its enclosing HomeBean.
	 */
	public class BannerBean implements Serializable{
		public String picurl;
		public String urls;
		public String type;
	}
}

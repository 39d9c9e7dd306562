/*
 * Serializable holder of a service application: a UInfoBean and a list of SInfoBean services, both
 * reachable through getters only. SInfoBean's fields are private, so code outside it uses its
 * accessors.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

public class DarenApplyBean implements Serializable{
	private UInfoBean uInfo;
	private List<SInfoBean> sInfo;

	/**
	 * Returns the stored object itself, so changes made through it change this bean.
	 */
	public UInfoBean getUInfo() {
		return uInfo;
	}

	public List<SInfoBean> getSInfo() {
		return sInfo;
	}

	/** One service the expert offers. */
	public static class SInfoBean implements Serializable{
		/**
		 * id, ctype, ctypename and post_num have getters only. uid, is_me and view have setters
		 * only, so they can be set but not read back through this class.
		 */
		private String id;
		private String uid;
		private String title;
		private String cover;
		private String price;
		private String type;
		private String ctype;
		private String ctypename;
		private String content;
		private String desc;
		private String preview;
		private String post_num;
		/**
		 * The only boolean field; it is read through isStatus.
		 */
		private boolean status;
		private String is_me;
		private String view;

		public String getId() {
			return id;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getCover() {
			return cover;
		}

		public void setCover(String cover) {
			this.cover = cover;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getCtype() {
			return ctype;
		}

		public String getCtypename() {
			return ctypename;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getPreview() {
			return preview;
		}

		public void setPreview(String preview) {
			this.preview = preview;
		}

		public String getPost_num() {
			return post_num;
		}

		public boolean isStatus() {
			return status;
		}

		public void setStatus(boolean status) {
			this.status = status;
		}

		public void setIs_me(String is_me) {
			this.is_me = is_me;
		}

		public void setView(String view) {
			this.view = view;
		}
	}
}

/*
 * Serializable tree: the top object holds a list of InfoDataBean categories, and each category
 * holds pid, pname, img and a list of NodeBean entries. Top-level and category fields have getters
 * only. NodeBean adds setters for id, name, type and is_selected. isChangeBg is a public field
 * that screens set directly.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

/** Specialty categories (info_data), each with its selectable nodes. */
public class SpecialtyBean implements Serializable{
	private List<InfoDataBean> info_data;

	public List<InfoDataBean> getInfo_data() {
		return info_data;
	}

	public static class InfoDataBean implements Serializable{
		/** Set by the screen for the category shown; not in the JSON. */
		public boolean isChangeBg;
		private String pid;
		private String pname;
		private String img;
		private List<NodeBean> node;

		public String getPid() {
			return pid;
		}

		public String getPname() {
			return pname;
		}

		public String getImg() {
			return img;
		}

		public List<NodeBean> getNode() {
			return node;
		}

		public static class NodeBean implements Serializable{
			private String id;
			private String name;
			private String type;
			private boolean is_input;
			private boolean is_selected;

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			/**
			 * is_input has no setter, so it keeps the value the bean was built with.
			 */
			public boolean isIs_input() {
				return is_input;
			}

			public boolean isIs_selected() {
				return is_selected;
			}

			/**
			 * is_selected is the only flag with a setter; it is read back through isIs_selected.
			 */
			public void setIs_selected(boolean is_selected) {
				this.is_selected = is_selected;
			}
		}
	}
}

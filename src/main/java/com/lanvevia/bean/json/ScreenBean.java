package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

/** Filter conditions for consults: price ranges, ways (optype) and categories (ctype). */
public class ScreenBean implements Serializable{
	/**
	 * The getters return these lists themselves. setSelect on an item changes this bean directly.
	 */
	private List<PriceBean> price;
	private List<OptypeBean> optype;
	private List<CtypeBean> ctype;

	public List<PriceBean> getPrice() {
		return price;
	}

	public List<OptypeBean> getOptype() {
		return optype;
	}

	public List<CtypeBean> getCtype() {
		return ctype;
	}

	/**
	 * There are no setters for pname, oname or name. Only the select flag can be changed.
	 */
	public static class PriceBean implements Serializable{
		private String pname;
		/** The screen's selection flag, kept in the bean it hands back. */
		private boolean select;

		public String getPname() {
			return pname;
		}

		public boolean isSelect() {
			return select;
		}

		public void setSelect(boolean select) {
			this.select = select;
		}
	}

	public static class OptypeBean implements Serializable{
		private String oname;
		/** The screen's selection flag, kept in the bean it hands back. */
		private boolean select;

		public String getOname() {
			return oname;
		}

		public boolean isSelect() {
			return select;
		}

		public void setSelect(boolean select) {
			this.select = select;
		}
	}

	public static class CtypeBean implements Serializable{
		private String name;
		/** The screen's selection flag, kept in the bean it hands back. */
		private boolean select;

		public String getName() {
			return name;
		}

		public boolean isSelect() {
			return select;
		}

		public void setSelect(boolean select) {
			this.select = select;
		}
	}
}

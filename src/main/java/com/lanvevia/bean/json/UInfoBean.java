/*
 * Serializable holder of one applicant's profile strings. realname, employer, bind_phone and
 * gender can only be read through this class, while profession, adept, bgimg and remark can also
 * be changed through setters.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

/** The applicant's profile part of a service application (also the shop info on its own). */
public class UInfoBean implements Serializable{
	private String realname;
	private String profession;
	private String employer;
	private String bind_phone;
	private String adept;
	private String bgimg;
	private String gender;
	private String remark;

	public String getRealname() {
		return realname;
	}

	public String getProfession() {
		return profession;
	}

	/**
	 * Each setter stores its argument as given, null included.
	 */
	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getEmployer() {
		return employer;
	}

	public String getBind_phone() {
		return bind_phone;
	}

	public String getAdept() {
		return adept;
	}

	public void setAdept(String adept) {
		this.adept = adept;
	}

	public String getBgimg() {
		return bgimg;
	}

	public void setBgimg(String bgimg) {
		this.bgimg = bgimg;
	}

	public String getGender() {
		return gender;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

/*
 * Serializable holder for a profession group and its list of Specialty children; toString embeds
 * that list, which for standard List types prints each child through Specialty's own toString.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;
import java.util.List;

public class Profession implements Serializable {
	private static final long serialVersionUID = 9148644555076455244L;

	public String pid;
	public String pname;
	public List<Specialty> child;
	public boolean is_select;
	@Override
	public String toString() {
		return "Profession[ pid = " + pid + ", pname = " + pname + ", child=" + child + "]";
	}

}

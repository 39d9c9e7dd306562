/*
 * Serializable holder for one specialty under the parent named by pid, with is_selected and
 * is_input as flags that default to false; toString lists all six fields.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class Specialty implements Serializable {
	private static final long serialVersionUID = -5788690277914788361L;

	public String id;
	public String pid;
	public String name;
	public String type;
	public boolean is_selected;
	public boolean is_input;
	@Override
	public String toString() {
		return "Specialty[ pid = " + pid + ", id=" + id + ", name = " + name + ", type=" + type + ", is_selected = " + is_selected + ", is_input = " + is_input + "]";
	}
	
}

/*
 * Serializable holder for one medal's type, image, title and content, all public strings, with a
 * toString listing the four values.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class MedalBean implements Serializable{
	private static final long serialVersionUID = -5715463375247262856L;
	
	public String type;
	public String img;
	public String title;
	public String content;

	@Override
	public String toString() {
		return "MedalBean [type=" + type + ", img=" + img + ", title=" + title + ", content=" + content + "]";
	}

}

/*
 * Serializable holder for one photo's id and image, with is_cover marking the cover photo and
 * defaulting to false.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class PhotosBean implements Serializable {
	private static final long serialVersionUID = 3949931779015371788L;

	public String id;
	public String img;
	public boolean is_cover;

	@Override
	public String toString() {
		return "PhotosBean [ id=" + id + ", img=" + img + ", is_cover=" + is_cover + "]";
	}

}

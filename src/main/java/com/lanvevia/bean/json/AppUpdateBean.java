/*
 * Holds the fields of one app update record as public mutable fields, serializable so an instance
 * can be passed whole, with a toString that prints every value for logging.
 */
package com.lanvevia.bean.json;

import java.io.Serializable;

public class AppUpdateBean implements Serializable {
	private static final long serialVersionUID = -926873434543290714L;

	public String code;
	public String name;
	public String version;
	public String src;
	public String updateMsg;
	public boolean is_must_update;
	public long file_size;

	@Override
	public String toString() {
		// file_size is a long but is quoted like the strings, so a default instance shows
		// file_size='0'.
		return "AppUpdateBean{" +
				"code='" + code + '\'' +
				", name='" + name + '\'' +
				", version='" + version + '\'' +
				", src='" + src + '\'' +
				", updateMsg='" + updateMsg + '\'' +
				", is_must_update=" + is_must_update +
				", file_size='" + file_size + '\'' +
				'}';
	}
}

// Replacement for the PhotoSelector library in this project: b_2 is the obfuscated PhotoModel of the build some
// screens were written against; a() is the picked file's original path.
package com.photoselector.c;

import java.io.Serializable;

public class b_2 implements Serializable {
	private static final long serialVersionUID = 1L;
	protected final String originalPath;

	public b_2(String originalPath) {
		this.originalPath = originalPath;
	}

	public String a() {
		return originalPath;
	}
}

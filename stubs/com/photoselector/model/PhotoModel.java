// Replacement for the PhotoSelector library in this project: one picked image file. It extends the obfuscated
// b_2 so the same picker result serves callers that read either type.
package com.photoselector.model;

import com.photoselector.c.b_2;

public class PhotoModel extends b_2 {
	private static final long serialVersionUID = 1L;

	public PhotoModel(String originalPath) {
		super(originalPath);
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public String getPath() {
		return originalPath;
	}
}

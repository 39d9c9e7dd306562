/*
 * Holds the server, web and image base addresses, and builds API addresses by appending a relative
 * path to the web base.
 */
package com.lanvevia.api;

/**
 * 服务器地址
 */
public final class ApiUrls {
	/** 服务器,结尾无 "/" */
	public static final String BASE_URL = "http://www.app.example";
	/** 网页,结尾有 "/" */
	public static final String WEB_URL = BASE_URL + "/";
	/** 图片(七牛) */
	public static final String IMAGE_URL = "http://images.example/";

	/** 接口地址,如 getUrl("consult/view") */
	public static String getUrl(String path) {
		// One leading slash is dropped, so "/consult/view" and "consult/view" give the same
		// address.
		return WEB_URL + (path.startsWith("/") ? path.substring(1) : path);
	}
}

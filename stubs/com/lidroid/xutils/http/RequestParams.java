// Replacement for xUtils 2 in this project: form body params (String values, insertion order; a repeated name
// replaces the earlier value). Also the base of xUtils 3's org.xutils.http.RequestParams.
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> bodyParams = new LinkedHashMap<>();

	public void addBodyParameter(String name, String value) {
		bodyParams.put(name, value);
	}

	public Map<String, String> getBodyParams() {
		return bodyParams;
	}
}

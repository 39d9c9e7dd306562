// Replacement for xUtils 3 in this project: the request URI plus form body params. It extends the xUtils 2
// replacement's RequestParams, so App.mHttpUtils.send(HttpMethod.POST, p.getUri(), p, callBack) sends it.
package org.xutils.http;

public class RequestParams extends com.lidroid.xutils.http.RequestParams {

	private final String uri;

	public RequestParams(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}

// Replacement for xUtils 2 in this project: real HTTP over the JDK's HttpURLConnection (no proxy argument, so the
// http.proxyHost/http.proxyPort properties apply). onStart() runs on the caller's thread, the I/O on a new thread,
// onSuccess/onFailure on the main thread. Also sends xUtils 3 requests: org.xutils.http.RequestParams extends
// this package's RequestParams, so send(POST, p.getUri(), p, callBack) works for both generations.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Each call starts a fresh thread and uses HttpURLConnection with fixed 15 s connect and 30 s read
 * timeouts. Unlike xUtils 2, whose send and download return an HttpHandler that can cancel the
 * request, both methods here return nothing. No upload or download progress is ever reported.
 */
public class HttpUtils {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<String> callBack) {
		run(method, url, params, null, callBack);
	}

	public void download(String url, String target, RequestCallBack<File> callBack) {
		run(HttpRequest.HttpMethod.GET, url, null, new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private <T> void run(HttpRequest.HttpMethod method, String url, RequestParams params, File target, RequestCallBack<T> callBack) {
		callBack.onStart();
		new Thread(() -> {
			try {
				T result = (T) fetch(method, url, params, target);
				mainHandler.post(() -> callBack.onSuccess(new ResponseInfo<>(result)));
			} catch (IOException e) {
				String msg = e.getMessage() != null ? e.getMessage() : e.toString();
				mainHandler.post(() -> callBack.onFailure(new HttpException(msg, e), msg));
			}
		}).start();
	}

	/** 返回响应文本(String),或写好的目标文件(target 不为空时) */
	private static Object fetch(HttpRequest.HttpMethod method, String url, RequestParams params, File target) throws IOException {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.getBodyParams().entrySet()) {
				if (body.length() > 0) body.append('&');
				body.append(URLEncoder.encode(e.getKey(), "UTF-8"));
				if (e.getValue() != null) body.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		boolean post = method == HttpRequest.HttpMethod.POST;
		if (!post && body.length() > 0) url += (url.contains("?") ? "&" : "?") + body;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
			}
			int code = conn.getResponseCode();
			if (code >= 300) throw new IOException(code + " " + conn.getResponseMessage());
			try (InputStream in = conn.getInputStream();
					OutputStream out = target != null ? new FileOutputStream(target) : new ByteArrayOutputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
				return target != null ? target : ((ByteArrayOutputStream) out).toString("UTF-8");
			}
		} finally {
			conn.disconnect();
		}
	}
}

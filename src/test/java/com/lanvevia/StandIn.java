package com.lanvevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer;

/** Starts the server stand-in once and points the app's addresses at it through the JVM's HTTP proxy setting. */
public final class StandIn {
	/** The password the tests register their members with. */
	public static final String PW = "secret123";
	/**
	 * Started once per JVM and kept; every test after the first shares its members and messages.
	 */
	private static StandInServer server;
	/**
	 * tel() raises this before use, so the first number is "15000000001", apart from the 137…
	 * numbers StartTest registers by hand.
	 */
	private static long tels = 15000000000L;

	private StandIn() {
	}

	public static synchronized StandInServer server() {
		if (server == null) {
			try {
				// Port 0 lets the system pick a free port; the proxy settings below are written
				// only once start succeeded.
				server = StandInServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
		}
		return server;
	}

	/** The stand-in's port: one already running on -Dstandin.port=N, else one started here. */
	public static int port() {
		String port = System.getProperty("standin.port", "");
		if (port.isEmpty()) {
			return server().port();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		return Integer.parseInt(port);
	}

	/**
	 * Runs the main looper until the condition holds: requests answer on their own threads. Then lets answers already
	 * on their way arrive, since the stand-in stores a change before its answer reaches the app.
	 */
	public static void await(BooleanSupplier condition) {
		// A condition still false after 10 s fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs callbacks that request threads posted to the main thread; without it the
			// condition would never change.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				settle();
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets answers that are already on their way arrive. */
	public static void settle() {
		// 15 rounds of 40 ms give answers about 0.6 s; the last idle runs what was posted during
		// the final sleep.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A phone number no member has. */
	public static synchronized String tel() {
		// synchronized, so two callers never get the same number.
		return String.valueOf(++tels);
	}

	/** Registers a member with a new phone and that user name. */
	public static JSONObject member(String name) {
		return StandInServer.set(server().register(tel(), PW), "username", name);
	}

	/** The id of the member with that phone. */
	public static String uid(String tel) {
		return server().userByTel(tel).optString("id");
	}

	/** Logs the member in as LoginActivity leaves the preferences: token and uid; more can be put before commit(). */
	public static SharedPreferences.Editor logIn(JSONObject member) {
		return App.getInstance().getSetting().edit().putString("token", server().login(member.optString("account"), PW))
				.putString("uid", member.optString("id"));
	}

	/** Sends a form to the stand-in as the app does (path without the leading slash); answers its answer. */
	public static JSONObject post(String path, String... kv) throws IOException, JSONException {
		StringBuilder b = new StringBuilder();
		// kv is key, value, key, value; an odd count throws. Only values are URL-encoded.
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + "/" + path).openConnection();
		// Writing a body makes this a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		// An error status makes getInputStream throw an IOException rather than return the error
		// body.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The bytes the address of an uploaded image serves. */
	public static byte[] served(String address) throws IOException {
		assertTrue(address, address.startsWith("http://images.example/"));
		try (InputStream in = new URL(address).openStream()) {
			return in.readAllBytes();
		}
	}
}

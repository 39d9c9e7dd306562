/*
 * Sends one POST through the app's shared HTTP client with a `MyRequestCallBack` and checks how
 * the callback sorts the server's answer. A success passes the data to `success`. A missing or
 * unknown token sends the user to `LoginActivity` without calling `error`. Any other refusal goes
 * to `error` and is also shown on the app's alert screen. `call` records each callback's text in
 * `got`, which the tests poll.
 */
package com.lanvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.utils.MyRequestCallBack;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The answer envelope every request of both generations goes through, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	/**
	 * Index 0 holds the text passed to `success` and index 1 the text passed to `error`; a null
	 * entry means that callback has not run.
	 */
	private final String[] got = new String[2];

	/**
	 * Posts `token` to the given path under the app's base address and returns the activity that
	 * the callback was built with, so a test can see what that activity started.
	 */
	private Activity call(String path, String token) {
		StandIn.server();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", token);
		App.getInstance().mHttpUtils.send(HttpRequest.HttpMethod.POST, "http://www.app.example/" + path, params,
				new MyRequestCallBack(activity) {
					@Override
					public void success(String result) {
						got[0] = result;
					}

					@Override
					public void error(String result) {
						got[1] = result;
					}
				});
		return activity;
	}

	@Test
	public void successHandsOnTheData() {
		String tel = "13900000001";
		StandIn.server().register(tel, "secret123");
		call("api/account/userbalance", StandIn.server().login(tel, "secret123"));
		StandIn.await(() -> got[0] != null || got[1] != null);
		// A freshly registered user's balance answer contains "0.00".
		assertTrue(got[0], got[0].contains("0.00"));
	}

	@Test
	public void aMissingOrExpiredSessionLeadsToLogin() {
		// With an empty token, `LoginActivity` is started with `clear` set, and `error` is never
		// called.
		Activity noToken = call("api/account/userbalance", "");
		StandIn.await(() -> shadowOf(noToken).peekNextStartedActivity() != null);
		Intent login = shadowOf(noToken).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("clear", false));
		assertNull(got[1]);

		// A token that no login issued counts as expired: the app also goes to login and shows the
		// expiry toast.
		Activity expired = call("api/account/userbalance", "not-a-token");
		StandIn.await(() -> shadowOf(expired).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
		assertEquals("帐号已过期,请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anyOtherRefusalIsShownAndReported() {
		// Posting to the login path with only an empty token gets a refusal that is neither kind
		// of session failure.
		Activity activity = call("Api/Member/login", "");
		StandIn.await(() -> got[1] != null);
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlertDialog.class.getName(), shown.getComponent().getClassName());
		// The same message goes both to `error` and to the alert screen's `msg` extra.
		assertEquals(got[1], shown.getStringExtra("msg"));
	}
}

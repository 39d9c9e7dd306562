/*
 * Robolectric tests that walk the app's start-up screens end to end: splash and guide, SMS-code
 * registration through profile and follow suggestions, login, password reset and the home shell.
 * Each test builds an activity, types into and taps its views through the Screens helpers, and
 * waits for the next screen's intent with awaitStarted. That intent is then handed to
 * buildActivity to bring up the next screen. Tests that need their own backend start a
 * StandInServer, point the http proxy system properties at it and put them back in finally through
 * restore; the others call StandIn.server(). Assertions check both what the UI shows and the rows
 * the server holds.
 */
package com.lanvevia;

import static com.lanvevia.Screens.answer;
import static com.lanvevia.Screens.awaitStarted;
import static com.lanvevia.Screens.popup;
import static com.lanvevia.Screens.prefs;
import static com.lanvevia.Screens.tap;
import static com.lanvevia.Screens.text;
import static com.lanvevia.Screens.toast;
import static com.lanvevia.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvevia.activity.ForgetPassword;
import com.lanvevia.activity.GuideActivity;
import com.lanvevia.activity.Home2Activity;
import com.lanvevia.activity.Home3Activity;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.RegisterActivity;
import com.lanvevia.activity.RegisterDataActivity;
import com.lanvevia.activity.RegisterSucceedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The start: launch and guide, register, log in, reset a password, the home shell. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchShowsTheGuideThenLoginAndLaterLaunchesSkipIt() {
		// The splash is kept as a controller so it can be paused and resumed later; the guide is
		// built from the very intent the splash started.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity guide = Robolectric.buildActivity(GuideActivity.class, awaitStarted(GuideActivity.class)).setup().get();
		tap(guide, R.id.btn_in);
		assertTrue(guide.isFinishing());
		// Pausing and resuming the splash stands for coming back from the guide, and only after
		// that does the splash start login and finish.
		splash.pause().resume();
		awaitStarted(LoginActivity.class);
		assertTrue(splash.get().isFinishing());

		// A second launch skips the guide; with no token stored it goes straight to login, while
		// the token written next sends the third launch to home.
		Robolectric.buildActivity(SplashActivity.class).setup();
		awaitStarted(LoginActivity.class);
		App.getInstance().getSetting().edit().putString("token", "t").commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		awaitStarted(HomeActivity.class);
	}

	@Test
	public void registerWithTheSmsCodeOnANewMachineThenLandOnHome() throws Exception {
		StandInServer s = StandInServer.start(0);
		// The previous proxy values are saved, possibly null, so restore can set them back or
		// clear them.
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		try {
			// A member with profession 医生 who already exists, so that choosing that profession
			// later puts him in a suggestion slot to be followed.
			JSONObject doctor = StandInServer.set(s.register("13700000001", "secret1"), "username", "李医生", "profession", "医生");
			Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			type(reg, R.id.et_phome, "13700000002");
			tap(reg, R.id.tv_get_code);
			// The code is read from the server once the send has reached it, rather than guessed.
			StandIn.await(() -> s.lastSmsCode("13700000002") != null);
			type(reg, R.id.et_code, s.lastSmsCode("13700000002"));
			type(reg, R.id.et_pword, "secret2");
			tap(reg, R.id.tv_register);
			Activity data = Robolectric.buildActivity(RegisterDataActivity.class, awaitStarted(RegisterDataActivity.class)).setup().get();
			JSONObject me = s.userByTel("13700000002");
			// After the code step the uid kept in local settings must equal the server row's uid.
			assertEquals(me.optString("uid"), App.getInstance().getSetting().getString("uid", ""));
			type(data, R.id.et_nikename, "小王");
			tap(data, R.id.tv_register);
			Activity tags = Robolectric.buildActivity(RegisterSucceedActivity.class, awaitStarted(RegisterSucceedActivity.class)).setup().get();
			assertEquals("小王", me.optString("username"));
			// the members the stand-in starts with fill the three slots
			StandIn.await(() -> text(tags, R.id.tv_nikename3).equals("赵会计"));

			tap(tags, R.id.tv_add_profession);
			PopupWindow pop = popup();
			GridView grid = pop.getContentView().findViewById(R.id.gv_profession);
			StandIn.await(() -> grid.getAdapter() != null);
			// Every cell in the profession grid labelled 医生 is ticked; getView with a null
			// convertView builds a fresh cell view for each index.
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.cb_check);
				if ("医生".equals(((TextView) cell).getText().toString())) {
					cell.performClick();
				}
			}
			pop.getContentView().findViewById(R.id.tv_profession_submit).performClick();
			StandIn.await(() -> text(tags, R.id.tv_nikename1).equals("李医生"));
			// Slot three's name is noted before its tick is cleared, so the end of the test can
			// show that member was not followed.
			String unticked = text(tags, R.id.tv_nikename3);
			tap(tags, R.id.iv_check3);

			tap(tags, R.id.tv_register);// 兴趣未选：提示，"完成"直接提交
			answer(AlertDialog.BUTTON_NEGATIVE);
			// home replaces the task, so a double back there leaves the app rather than showing login
			assertTrue((awaitStarted(HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
			assertEquals("1", prefs("permtype"));
			assertEquals("医生", me.optString("profession"));
			// The doctor is followed, the unticked member is not, and the doctor gets exactly one
			// follow message.
			assertTrue(s.follows(me.optString("uid"), doctor.optString("uid")));
			assertFalse(s.follows(me.optString("uid"), s.rows("user", u -> u.optString("username").equals(unticked)).get(0).optString("id")));
			assertEquals(1, s.rows("msg", m -> m.optString("uid").equals(doctor.optString("uid")) && m.optString("type").equals("follow")).size());
		} finally {
			// The proxy settings are put back before the server stops, whether or not the test
			// failed.
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
			s.stop();
		}
	}

	@Test
	public void withFewerThanThreeMembersToMeetOnlyTheirSlotsShow() throws Exception {
		StandInServer s = StandInServer.start(0);
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.port()));
		try {
			JSONObject doctor = s.register("13700000062", "secret1"), me = s.register("13700000061", "secret1");
			StandInServer.set(doctor, "username", "李医生");
			// Every user row except these two is dropped, so only two members are left to fill the
			// slots.
			s.table("user").removeIf(u -> u != me && u != doctor);
			App.getInstance().getSetting().edit().putString("token", s.login("13700000061", "secret1")).commit();
			Activity tags = Robolectric.buildActivity(RegisterSucceedActivity.class).setup().get();
			StandIn.await(() -> text(tags, R.id.tv_nikename1).equals("李医生"));
			// a newcomer's request carries no token, so the stand-in lists the newcomer too, second
			assertFalse(tags.findViewById(R.id.iv_check3).isShown());
			// Toggles the second slot, the one listing the newcomer.
			tap(tags, R.id.iv_check2);
			tap(tags, R.id.tv_register);
			answer(AlertDialog.BUTTON_NEGATIVE);
			awaitStarted(HomeActivity.class);
			assertTrue(s.follows(me.optString("uid"), doctor.optString("uid")));
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
			s.stop();
		}
	}

	@Test
	public void registerRefusesAWrongCode() {
		StandInServer s = StandIn.server();
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.et_phome, "13700000012");
		type(reg, R.id.et_pword, "secret2");
		tap(reg, R.id.tv_get_code);
		StandIn.await(() -> s.lastSmsCode("13700000012") != null);
		// Picks a code that always differs from the one sent: 1001 if the real code is 1000,
		// otherwise 1000.
		type(reg, R.id.et_code, s.lastSmsCode("13700000012").equals("1000") ? "1001" : "1000");
		tap(reg, R.id.tv_register);
		StandIn.await(() -> "验证码错误".equals(toast()));
		// A refused code must leave no user row and start no next screen.
		assertNull(s.userByTel("13700000012"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAreRefusedBeforeAnythingIsSent() {
		// The phone number is checked before the password: with both empty the phone prompt shows,
		// and with only the phone filled the password prompt shows.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.tv_enter_login);
		assertEquals("请输入手机号", toast());
		type(login, R.id.et_phome, "13700000021");
		tap(login, R.id.tv_enter_login);
		assertEquals("请输入密码", toast());

		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.et_phome, "13700000021");
		type(reg, R.id.et_pword, "secret1");
		// A missing code is refused on the device, with no request made.
		tap(reg, R.id.tv_register);
		assertEquals("验证码不能为空", toast());
		// The negative checks after this only mean something once any pending work would have
		// finished.
		StandIn.settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(StandIn.server().userByTel("13700000021"));
	}

	@Test
	public void logInWithPhoneAndPasswordReachesHome() {
		JSONObject u = StandIn.server().register("13700000031", "secret1");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phome, "13700000031");
		type(login, R.id.et_pword, "secret1");
		tap(login, R.id.tv_enter_login);
		awaitStarted(HomeActivity.class);
		// A successful login stores the server's uid locally and leaves the app logged in.
		assertEquals(u.optString("uid"), App.getInstance().getSetting().getString("uid", ""));
		assertTrue(App.getInstance().isLogin());
	}

	@Test
	public void resetAForgottenPasswordThenLogInWithIt() {
		StandInServer s = StandIn.server();
		s.register("13700000051", "secret1");
		Activity forget = Robolectric.buildActivity(ForgetPassword.class).setup().get();
		type(forget, R.id.et_phome_forget, "13700000051");
		tap(forget, R.id.tv_get_code_forget);
		// The get-code button's text changes once the code has gone out, so the test waits on that
		// text before reading the code from the server.
		StandIn.await(() -> text(forget, R.id.tv_get_code_forget).equals("验证码已发送"));
		type(forget, R.id.et_code_forget, s.lastSmsCode("13700000051"));
		type(forget, R.id.et_pword_forget, "newpass1");
		tap(forget, R.id.tv_register);
		Intent login = awaitStarted(LoginActivity.class);
		assertEquals("密码重置成功", toast());
		// The login intent carries isAuto true, and building login from it reaches home with no
		// typing.
		assertTrue(login.getBooleanExtra("isAuto", false));
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		awaitStarted(HomeActivity.class);
		// The server accepts the new password.
		assertNotNull(s.login("13700000051", "newpass1"));
	}

	@Test
	public void homeShowsTheIntroOnceTabsPublishChooserAndDoubleBackLeaves() {
		StandIn.server();
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		// The first home launch opens the intro screen, and tapping its picture finishes it; the
		// home launch after that starts nothing.
		Activity intro = Robolectric.buildActivity(Home3Activity.class, awaitStarted(Home3Activity.class)).setup().get();
		tap(intro, R.id.iv_guide);
		assertTrue(intro.isFinishing());
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		View content = home.findViewById(R.id.home_fl_content);
		// The first tab's list is shown at start and hidden after rb_two; visiting tabs one, two
		// and four leaves three fragments in the manager.
		assertTrue(content.findViewById(R.id.lv_one).isShown());
		tap(home, R.id.rb_two);
		assertFalse(content.findViewById(R.id.lv_one).isShown());
		tap(home, R.id.rb_four);
		assertEquals(3, home.getSupportFragmentManager().getFragments().size());
		tap(home, R.id.tv_publish);
		awaitStarted(Home2Activity.class);

		// The first back only shows the exit hint and the second finishes home.
		home.onBackPressed();
		assertEquals("再按一次退出程序", toast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/**
	 * A null value means the property was unset before, so it is cleared, since System.setProperty
	 * rejects a null value.
	 */
	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}

/*
 * Robolectric tests for the signed-in member's own screens: their events and consults, saved
 * items, follows and fans, wallet and withdrawals, settings and password change. Each test first
 * puts rows into the per-test StandInServer through the small builders here. It then signs in with
 * me(), builds the activity and waits for its lists to fill. Finally it checks the visible rows,
 * the intents started next, toasts, or the server's stored rows. me() must run before an activity
 * is built, because the screens read the session from the preferences it writes.
 */
package com.lanvevia;

import static com.lanvevia.Screens.awaitRows;
import static com.lanvevia.Screens.awaitStarted;
import static com.lanvevia.Screens.prefs;
import static com.lanvevia.Screens.refusal;
import static com.lanvevia.Screens.rows;
import static com.lanvevia.Screens.started;
import static com.lanvevia.Screens.type;
import static com.lanvevia.StandIn.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.o;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.activity.ForgetPassword;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.my.MyActivityActivity;
import com.lanvevia.activity.my.MyConsultActivity;
import com.lanvevia.activity.my.MyLinmanActivity;
import com.lanvevia.activity.my.MyMoneyActivity;
import com.lanvevia.activity.my.MyShouCangActivity;
import com.lanvevia.activity.my.money.DetailsActivity;
import com.lanvevia.activity.my.money.TiXianActivity;
import com.lanvevia.activity.my.setting.SettingActivity;
import com.lanvevia.activity.my.setting.UpdatePasswordActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Me: my events and consults, collections, follows and fans, wallet, settings and password. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
	/**
	 * JUnit makes a new instance for every test, so each test gets its own server and its own
	 * rows.
	 */
	private final StandInServer s = StandIn.server();

	/** Logs a new member in as LoginActivity leaves the preferences. */
	private JSONObject me() {
		JSONObject u = member("我");
		// Besides the session from StandIn.logIn, the account and password are stored too, so
		// screens that read them find values as after a real login.
		StandIn.logIn(u).putString("account", u.optString("account")).putString("password", StandIn.PW).commit();
		return u;
	}

	private JSONObject event(JSONObject owner, String subject) {
		// The start time is 86400 after StandInServer.now(), so the event is still in the future;
		// 20 seats and no joiners give the "0 joined, 20 left" text asserted later.
		return s.add("activity", o("uid", owner.optString("id"), "subject", subject, "starttime", StandInServer.now() + 86400,
				"city", "北京", "place", "三里屯", "number", "20", "image", ""));
	}

	private JSONObject consult(JSONObject owner, String subject) {
		// Status 2, no taker (empty suid) and an end time in the future make up a published, open
		// consult with a fee of 50.00.
		return s.add("consult", o("uid", owner.optString("id"), "subject", subject, "content", subject, "status", 2, "suid", "",
				"viewnum", 0, "advisory_fee", "50.00", "end_time", StandInServer.now() + 86400));
	}

	private void fav(JSONObject who, String type, JSONObject item) {
		// Type "1" is used for events and "2" for consults in the tests below.
		s.add("fav", o("type", type, "aid", item.optString("id"), "uid", who.optString("id")));
	}

	@Test
	public void myEventsListsPublishedAndCollectedOnly() {
		JSONObject me = me(), other = member("别人");
		event(me, "我的读书会");
		JSONObject theirs = event(other, "别人的徒步");
		fav(me, "1", theirs);
		fav(other, "1", event(other, "别人收藏的"));
		MyActivityActivity a = Robolectric.buildActivity(MyActivityActivity.class).setup().get();
		awaitRows(a.findViewById(R.id.lv_my_activity), R.id.tv_my_activity_title, "我的读书会");
		// 20 seats minus 0 sign-ups gives the "仅剩20席位" part of the row.
		assertEquals(Arrays.asList("已报名人数0,仅剩20席位"), rows(a.findViewById(R.id.lv_my_activity), R.id.tv_my_activity_join));
		a.findViewById(R.id.rb_my_collect).performClick();
		awaitRows(a.findViewById(R.id.lv_my_activity_shoucang), R.id.tv_my_activity_title, "别人的徒步");
		// Switching to the saved tab must hide the published list, not just fill the second one.
		assertEquals(View.GONE, a.findViewById(R.id.lv_my_activity).getVisibility());
		a.findViewById(R.id.tv_register).performClick();
		Intent i = started(MyShouCangActivity.class);
		// The link on the saved tab opens the full collection screen with "activity" as its kind.
		assertEquals("activity", i.getStringExtra("title"));
	}

	@Test
	public void myConsultsListsPublishedAndCollected() {
		JSONObject me = me(), other = member("专家");
		consult(me, "合同纠纷怎么办");
		fav(me, "2", consult(other, "孩子发烧"));
		MyConsultActivity a = Robolectric.buildActivity(MyConsultActivity.class).setup().get();
		awaitRows(a.findViewById(R.id.lv_my_consult), R.id.tv_my_consult_title, "合同纠纷怎么办");
		// The row only has to start with the taker count, because more text follows it.
		assertTrue(rows(a.findViewById(R.id.lv_my_consult), R.id.tv_my_consult_join).get(0).startsWith("0 人接单"));
		a.findViewById(R.id.rb_my_collect).performClick();
		awaitRows(a.findViewById(R.id.lv_my_consult_shoucang), R.id.tv_my_consult_nikename, "专家");
		a.findViewById(R.id.tv_register).performClick();
		// The consult variant passes "consult" as the kind.
		assertEquals("consult", started().getStringExtra("title"));
	}

	@Test
	public void collectionsShowOwnFavouritesOrAnotherUsersItems() {
		JSONObject me = me(), other = member("老王");
		JSONObject c = consult(other, "装修报价");
		fav(me, "2", c);
		// This favourite belongs to the other member, so it must not appear in my saved consults.
		fav(other, "2", consult(me, "不该出现"));
		event(other, "老王的聚会");
		MyShouCangActivity mine = Robolectric.buildActivity(MyShouCangActivity.class,
				new Intent().putExtra("title", "consult")).setup().get();
		awaitRows(mine.findViewById(R.id.lv_shoucang), R.id.tv_my_consult_title, "装修报价");
		assertEquals("我收藏的付费", ((TextView) mine.findViewById(R.id.tv_title)).getText().toString());
		MyShouCangActivity his = Robolectric.buildActivity(MyShouCangActivity.class, new Intent().putExtra("title", "otherActivity")
				.putExtra("uid", other.optString("id")).putExtra("titlemsg", "老王的活动")).setup().get();
		awaitRows(his.findViewById(R.id.lv_shoucang), R.id.tv_my_activity_title, "老王的聚会");
		assertEquals("老王的活动", ((TextView) his.findViewById(R.id.tv_title)).getText().toString());
		MyShouCangActivity hisConsults = Robolectric.buildActivity(MyShouCangActivity.class, new Intent().putExtra("title", "otherConsult")
				.putExtra("uid", other.optString("id")).putExtra("titlemsg", "老王的咨询")).setup().get();
		// "装修报价" is the other member's own consult, so it appears here as their item rather than
		// as my favourite.
		awaitRows(hisConsults.findViewById(R.id.lv_shoucang), R.id.tv_my_consult_title, "装修报价");
		// Without a uid an "other…" kind has nobody to list, and the screen must close itself.
		MyShouCangActivity none = Robolectric.buildActivity(MyShouCangActivity.class, new Intent().putExtra("title", "otherActivity")).setup().get();
		assertTrue(none.isFinishing());
	}

	@Test
	public void followsAndFansListTheRightPeopleAndSearchNarrows() {
		JSONObject me = me(), a = member("张三"), b = member("李四"), fan = member("王五");
		s.add("follow", o("uid", me.optString("id"), "fid", a.optString("id")));
		s.add("follow", o("uid", me.optString("id"), "fid", b.optString("id")));
		s.add("follow", o("uid", fan.optString("id"), "fid", me.optString("id")));
		// A follow between two other members must not count towards my totals.
		s.add("follow", o("uid", a.optString("id"), "fid", b.optString("id")));
		MyLinmanActivity l = Robolectric.buildActivity(MyLinmanActivity.class).setup().get();
		ListView lv = l.findViewById(R.id.lv_linman);
		awaitRows(lv, R.id.tv_join_nikename, "张三", "李四");
		assertEquals("关注(2)", ((TextView) l.findViewById(R.id.rb_my_att)).getText().toString());
		assertEquals("粉丝(1)", ((TextView) l.findViewById(R.id.rb_my_fans)).getText().toString());
		// Typing "张" and pressing the search icon narrows the follow list from two names to one.
		type(l, R.id.et_scan, "张");
		l.findViewById(R.id.iv_scan).performClick();
		awaitRows(lv, R.id.tv_join_nikename, "张三");
		l.findViewById(R.id.rb_my_fans).performClick();
		awaitRows(lv, R.id.tv_join_nikename, "王五");
		// Clicking position 1 on the fans tab must open the fan's profile, so the started intent
		// carries the fan's id.
		shadowOf(lv).performItemClick(1);
		assertEquals(fan.optString("id"), started().getStringExtra("uid"));
	}

	private TiXianActivity withdrawScreen(String balance) {
		// The balance is set before the wallet opens, so its first load shows that value.
		StandInServer.set(me(), "balance", balance);
		MyMoneyActivity m = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		StandIn.await(() -> balance.equals(((TextView) m.findViewById(R.id.tv_my_money)).getText().toString()));
		m.findViewById(R.id.tv_tixian).performClick();
		// The withdraw screen is built from the intent that the wallet's button started, keeping
		// its extras.
		TiXianActivity t = Robolectric.buildActivity(TiXianActivity.class, started()).setup().get();
		type(t, R.id.et_nikaname, "张三");
		type(t, R.id.et_bank_type, "招商银行");
		type(t, R.id.et_bank_number, "6225880011112222");
		return t;
	}

	@Test
	public void walletShowsBalanceWithdrawsIntoDetailsAndDialsHotline() {
		TiXianActivity t = withdrawScreen("100.00");
		assertTrue(((TextView) t.findViewById(R.id.tv_my_money_meesage)).getText().toString().contains("100.00"));
		type(t, R.id.et_money, "30");
		t.findViewById(R.id.tv_ok).performClick();
		assertTrue(refusal().startsWith("申请成功"));
		// 100.00 minus the 30 withdrawn leaves 70.00 on the stored user.
		assertEquals("70.00", s.user(prefs("uid")).optString("balance"));
		DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		// The withdrawal shows up as a details row named after the bank typed in withdrawScreen.
		awaitRows(d.findViewById(R.id.lv_money_details), R.id.tv_money_details_title, "<提现到招商银行>");
		assertEquals(Arrays.asList("-30.00"), rows(d.findViewById(R.id.lv_money_details), R.id.tv_money));
		MyMoneyActivity m = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		m.findViewById(R.id.tv_call).performClick();
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The hotline button opens the dialer with a fixed number instead of calling it directly.
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void aWrongAmountIsRefusedAndNotRecorded() {
		TiXianActivity t = withdrawScreen("20.00");
		type(t, R.id.et_money, "abc");
		t.findViewById(R.id.tv_ok).performClick();
		// A non-numeric amount is refused with a toast before anything reaches the server.
		assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
		DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class).setup().get();
		// The details screen shows its empty marker, which proves no withdrawal row was written.
		StandIn.await(() -> d.findViewById(R.id.iv_info_null).getVisibility() == View.VISIBLE);
	}

	@Test
	public void settingsOpenPasswordScreensFeedbackAndLogOut() {
		me();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.findViewById(R.id.rl_setting_update_password).performClick();
		started(UpdatePasswordActivity.class);
		a.findViewById(R.id.rl_forget_password).performClick();
		Intent forget = started(ForgetPassword.class);
		// Opened from settings, the forgot-password screen gets isClose set to true.
		assertTrue(forget.getBooleanExtra("isClose", false));
		a.findViewById(R.id.rl_idea).performClick();
		a.findViewById(R.id.rl_unlogin).performClick();
		started(LoginActivity.class);
		// Logging out clears the stored token and opens the login screen.
		assertEquals("", prefs("token"));
		assertTrue(a.isFinishing());
	}

	private boolean logIn(String account, String password) {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(l, R.id.et_phome, account);
		type(l, R.id.et_pword, password);
		l.findViewById(R.id.tv_enter_login).performClick();
		// The login counts as a success only if the next screen started is HomeActivity.
		return awaitStarted().getComponent().getClassName().endsWith("HomeActivity");
	}

	private UpdatePasswordActivity changePassword(String old, String pw) {
		UpdatePasswordActivity u = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		type(u, R.id.et_jiu_passwrod, old);
		type(u, R.id.et_passwrod, pw);
		type(u, R.id.et_re_passwrod, pw);
		u.findViewById(R.id.tv_ok).performClick();
		return u;
	}

	@Test
	public void changedPasswordLetsTheUserLogInWithTheNewOne() {
		// The member is only registered here; the session comes from a real login through the
		// screen.
		String tel = member("我").optString("account");
		assertTrue(logIn(tel, "secret123"));
		changePassword("wrong999", "newpass88");
		// A wrong old password is refused with a toast, and the stored password stays unchanged.
		assertEquals("旧密码不正确", ShadowToast.getTextOfLatestToast());
		UpdatePasswordActivity u = changePassword("secret123", "newpass88");
		// The screen closes itself once the server accepts the change.
		StandIn.await(u::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(logIn(tel, "newpass88"));
		// After the change, the old password must no longer lead to the home screen.
		assertTrue(!logIn(tel, "secret123"));
	}

}

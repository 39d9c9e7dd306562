/*
 * Drives the app's paid-consult screens under Robolectric against the shared StandInServer `s`.
 * Each test seeds members and consults by posting straight to the API (member, publish, choose),
 * then builds activities, clicks views and checks both the screens and the rows the server keeps.
 * Replies come back asynchronously, so results are polled with StandIn.await, or StandIn.settle is
 * called before checking that nothing changed. lastStarted takes started intents off the queue, so
 * a bare lastStarted() call drops earlier starts before a click. tabCard stores the HomeActivity
 * it builds in the field home, which a test may read only after calling tabCard.
 */
package com.lanvevia;

import static com.lanvevia.Screens.awaitUpload;
import static com.lanvevia.Screens.click;
import static com.lanvevia.Screens.lastStarted;
import static com.lanvevia.Screens.png;
import static com.lanvevia.Screens.returnTo;
import static com.lanvevia.Screens.text;
import static com.lanvevia.Screens.top;
import static com.lanvevia.Screens.withText;
import static com.lanvevia.StandIn.PW;
import static com.lanvevia.StandIn.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.consult.ConsultJoinActivity;
import com.lanvevia.activity.consult.ConsultPayActivity;
import com.lanvevia.activity.consult.ConsultSelectJoinActivity;
import com.lanvevia.activity.msg.hx.activity.AlertDialog;
import com.lanvevia.activity.msg.hx.activity.ChatActivity;
import com.lanvevia.activity.my.MyRenZhengActivity;
import com.lanvevia.activity.my.renzheng.AddSkillActivity;
import com.lanvevia.activity.my.renzheng.ProfessionActivity;
import com.lanvevia.activity.my.renzheng.ShimingActivity;
import com.lanvevia.activity.my.renzheng.SkillActivity;
import com.lanvevia.activity.publish.PublishConsultActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.VerifyApi;

/** Paid consults: the consult tab, details, choosing a taker, paying, chat and verification, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {
	/**
	 * One server is shared by the whole class. Each test registers fresh members and filters rows
	 * by their uid, so rows left by other tests do not match.
	 */
	private final StandInServer s = StandIn.server();

	// ---- jobs ----

	@Test
	public void consultTabShowsTheTypeAndTakesAnOrder() throws Exception {
		String owner = member(), taker = member();
		String content = "孩子数学辅导需要老师 " + owner;
		// Type "3" is the same index later passed to tabCard, so the type chip clicked there lists
		// this consult. The fee of 120 set by publish shows as "120.00".
		publish(owner, content, "3");
		// realstatus is set on the server row before login, because login copies it into the
		// preferences. Without it, taking is refused, as takingNeedsRealNameVerification shows.
		StandInServer.set(s.userByTel(taker), "realstatus", "1");
		login(taker);
		View card = tabCard(content, 3);
		assertEquals("120.00", text(card, R.id.tv_two_money));
		click(card, R.id.tv_two_me_jiedan);
		// The take button opens a Dialog rather than a screen, so its views are read from the
		// latest ShadowDialog's decor view. The phone field is prefilled with the account that
		// login stored.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(taker, ((EditText) dialog.findViewById(R.id.et_activit_join_mobile)).getText().toString());
		click(dialog, R.id.tv_activity_join_ok);
		// The toast appears only after the server answers, so it is polled. String.valueOf turns a
		// missing toast (null) into "null" instead of throwing.
		StandIn.await(() -> "申请接单成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Exactly one apply row for the taker shows that confirming sent a single request.
		assertEquals(1, s.rows("apply", a -> a.optString("uid").equals(uid(taker))).size());
		click(card, R.id.tv_two_sixin);
		Intent chat = lastStarted(ChatActivity.class);
		// The chat target is the owner's uid with a "u" prefix.
		assertEquals("u" + uid(owner), chat.getStringExtra("userId"));
		((ViewGroup) home.findViewById(R.id.ll_buttom)).getChildAt(5).performClick();// 技术: no test publishes one
		StandIn.await(() -> ((ViewGroup) home.findViewById(R.id.vp_two)).getChildCount() == 0);
		// With no consults of that type, the counter reads "0/0".
		assertEquals("0/0", text(home, R.id.tv_vp_count));
	}

	@Test
	public void ownerCardEditsThenPaysOnceChosen() throws Exception {
		String owner = member(), taker = member();
		String content = "公司合同纠纷请律师看看 " + owner;
		// The id the server answered is kept to match the "cid" extra of the screens started
		// later.
		String cid = publish(owner, content, "1");
		login(owner);
		View card = tabCard(content, 1);
		assertEquals("修改", text(card, R.id.tv_two_sixin));
		click(card, R.id.tv_two_sixin);
		click(card, R.id.tv_two_sixin);
		// lastStarted with a class looks only at intents for that screen, so any other starts from
		// the two clicks are ignored.
		Intent edit = lastStarted(PublishConsultActivity.class);
		assertEquals(cid, edit.getStringExtra("cid"));
		// After choose the consult has a selected taker, so a newly built card shows the pay label
		// instead of the edit label.
		choose(owner, taker, cid);
		// tabCard builds a new HomeActivity, so the card reflects the server state after choose.
		card = tabCard(content, 1);
		assertEquals("去托管", text(card, R.id.tv_two_sixin));
		click(card, R.id.tv_two_sixin);
		Intent pay = lastStarted(ConsultPayActivity.class);
		assertEquals(cid, pay.getStringExtra("cid"));
	}

	@Test
	public void detailsAppliesSharesCollectsReportsAndCalls() throws Exception {
		String owner = member(), taker = member();
		String cid = publish(owner, "装修房子需要设计建议 " + owner, "6");
		login(taker);
		// The details screen reads the consult id from the "cid" extra and loads it from the
		// server.
		ConsultDetailsActivity a = Robolectric.buildActivity(ConsultDetailsActivity.class,
				new Intent().putExtra("cid", cid)).setup().get();
		// The fee showing means the load has finished, so the join button's label can be checked
		// next.
		StandIn.await(() -> "120.00".equals(text(a, R.id.tv_two_money)));
		assertEquals("我来接单", text(a, R.id.tv_consult_details_join));
		click(a, R.id.tv_consult_details_join);
		click(top(), R.id.tv_activity_join_ok);
		// The owner's phone appears only after the taker has applied, so waiting for it also waits
		// for the apply reply.
		StandIn.await(() -> text(a, R.id.tv_mobile).contains(owner));
		assertEquals(1, s.rows("apply", x -> x.optString("uid").equals(uid(taker))).size());
		click(a, R.id.tv_mobile);
		// Tapping the phone starts an intent whose data is a tel: URI of the owner's number.
		assertEquals("tel:" + owner, lastStarted().getData().toString());
		click(a, R.id.tv_consult_details_yinjian);
		click(a, R.id.tv_consult_details_shoucang);
		// Collecting writes a fav row for the taker, which arrives asynchronously.
		StandIn.await(() -> !s.rows("fav", f -> f.optString("uid").equals(uid(taker))).isEmpty());
		click(a, R.id.iv_right);
		click(top(), R.id.tv_consult_report);
		// The first option's text is read before clicking, so the report row can be matched to
		// exactly what the screen offered.
		String reason = text(top(), R.id.tv_1);
		click(top(), R.id.tv_1);
		StandIn.await(() -> !s.rows("report", x -> x.optString("uid").equals(uid(taker)) && x.optString("message").equals(reason)).isEmpty());
	}

	@Test
	public void ownerChoosesAnApplicantAndConfirms() throws Exception {
		String owner = member(), taker = member();
		String cid = publish(owner, "英语口语陪练每周两次 " + owner, "3");
		// Applying straight through the API, with the taker's token, gives the owner one applicant
		// without driving the take dialog.
		StandIn.post("api/consult/apply", "token", s.login(taker, PW), "cid", cid);
		login(owner);
		ConsultDetailsActivity d = Robolectric.buildActivity(ConsultDetailsActivity.class,
				new Intent().putExtra("cid", cid)).setup().get();
		// For the owner, the join button shows the applicant count instead of the take label.
		StandIn.await(() -> "1人接单".equals(text(d, R.id.tv_consult_details_join)));
		click(d, R.id.tv_consult_details_join);
		// The join screen is built from the intent the details screen started, so it gets the same
		// extras.
		ConsultJoinActivity j = Robolectric.buildActivity(ConsultJoinActivity.class, lastStarted()).setup().get();
		ListView list = j.findViewById(R.id.lv_consult_join_list);
		StandIn.await(() -> list.getChildCount() == 1);
		assertEquals(s.userByTel(taker).optString("username"), text(list.getChildAt(0), R.id.tv_join_nikename));
		// Ticking the only row and pressing OK starts the AlertDialog screen that asks for
		// confirmation.
		click(list.getChildAt(0), R.id.iv_check);
		click(j, R.id.tv_ok);
		Intent confirm = lastStarted();
		AlertDialog ask = Robolectric.buildActivity(AlertDialog.class, confirm).setup().get();
		// Cancel is tried first: returnTo hands the dialog's outcome back to the join screen. suid
		// must stay empty afterwards.
		withText(ask.getWindow().getDecorView(), "取消").performClick();
		returnTo(j, confirm, ask);
		StandIn.settle();
		// settle lets any request run out, so an empty suid proves cancelling sent no select.
		assertEquals("", s.find("consult", cid).optString("suid"));
		// RESULT_OK is then delivered by hand, as a confirm would. This makes the join screen send
		// the select and then start the next screen.
		shadowOf(j).receiveResult(confirm, Activity.RESULT_OK, null);
		// The next screen starts only after the server answers, so awaitLast polls for it.
		Intent selected = awaitLast();
		assertEquals(uid(taker), s.find("consult", cid).optString("suid"));
		ConsultSelectJoinActivity sj = Robolectric.buildActivity(ConsultSelectJoinActivity.class, selected).setup().get();
		// endsWith is used because the label puts text before the taker's name.
		assertTrue(text(sj, R.id.tv_order_person).endsWith(s.userByTel(taker).optString("username")));
		click(sj, R.id.tv_ok);
		Intent pay = lastStarted(ConsultPayActivity.class);
		assertEquals(cid, pay.getStringExtra("cid"));
	}

	@Test
	public void payingFromTheWalletMovesTheConsultOn() throws Exception {
		String owner = member(), taker = member();
		String cid = publish(owner, "创业项目财务规划咨询 " + owner, "4");
		choose(owner, taker, cid);
		// The balance is raised before login and before the pay screen loads it.
		StandInServer.set(s.userByTel(owner), "balance", "500.00");
		login(owner);
		ConsultPayActivity p = Robolectric.buildActivity(ConsultPayActivity.class,
				new Intent().putExtra("cid", cid).putExtra("position", 0)).setup().get();
		// The wallet option shows the balance, and the amount label shows the 120 fee.
		StandIn.await(() -> text(p, R.id.rb_yue).contains("500.00") && "¥120.00".equals(text(p, R.id.tv_money)));
		click(p, R.id.tv_pay);
		// A successful payment finishes the screen with RESULT_OK.
		StandIn.await(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// 500.00 less the 120.00 fee leaves 380.00.
		assertEquals("380.00", s.userByTel(owner).optString("balance"));
		// choose leaves the consult at status 3 (see the unpaid test); paying moves it to 4.
		assertEquals(4, s.find("consult", cid).optInt("status"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is paySucceed.
		assertEquals("paySucceed", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void chatFromDetailsShowsTheMessagesSent() throws Exception {
		String owner = member();
		String cid = publish(owner, "家里老人用药问题想咨询 " + owner, "2");
		// A third member, not the owner, opens the details.
		login(member());
		ConsultDetailsActivity d = Robolectric.buildActivity(ConsultDetailsActivity.class,
				new Intent().putExtra("cid", cid)).setup().get();
		StandIn.await(() -> "120.00".equals(text(d, R.id.tv_two_money)));
		click(d, R.id.tv_consult_details_sixin);
		Intent open = lastStarted();
		// The chat is built from the intent the details screen started, so it targets the owner.
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		assertEquals(s.userByTel(owner).optString("username"), text(c, R.id.name));
		((EditText) c.findViewById(R.id.et_sendmessage)).setText("你好，方便聊聊吗");
		click(c, R.id.btn_send);
		// A second ChatActivity built from the same intent still lists the message, so it was kept
		// beyond the first screen's own list.
		ChatActivity again = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView list = again.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("你好，方便聊聊吗", text(list.getAdapter().getView(0, null, list), R.id.tv_chatcontent));
	}

	@Test
	public void verificationHubSendsANewMemberToRealNameAndShowsStates() throws Exception {
		String tel = member();
		login(tel);
		// For a new member the hub starts ShimingActivity on its own. awaitLast waits for that
		// start and answers it.
		MyRenZhengActivity hub = Robolectric.buildActivity(MyRenZhengActivity.class).setup().get();
		ShimingActivity sm = Robolectric.buildActivity(ShimingActivity.class, awaitLast()).setup().get();
		((EditText) sm.findViewById(R.id.et_my_renzheng_shiming_nikename)).setText("张三");
		// The picture must finish uploading before submitting, since the verify row stores its
		// URL.
		upload(sm, R.id.tv_shiming_image);
		click(sm, R.id.tv_register);
		StandIn.await(sm::isFinishing);
		JSONObject v = s.rows("verify", x -> x.optString("uid").equals(uid(tel))).get(0);
		// Status "2" marks a pending request; the hub shows it as the pending label.
		assertEquals("2", v.optString("status"));
		// content holds the URL of the uploaded picture.
		assertTrue(v.optString("content").startsWith("http://images.example/"));
		// On finishing, the real-name screen starts the hub again, which is built here from that
		// intent.
		MyRenZhengActivity back = Robolectric.buildActivity(MyRenZhengActivity.class, lastStarted()).setup().get();
		StandIn.await(() -> "认证中...".equals(text(back, R.id.tv_my_renzheng_shiming)));
		assertEquals("立即认证", text(back, R.id.tv_my_renzheng_zhiye));
		// approve changes the member's rows on the server, so a new hub is built to load the new
		// state.
		VerifyApi.approve(s, uid(tel));
		MyRenZhengActivity approved = Robolectric.buildActivity(MyRenZhengActivity.class).setup().get();
		StandIn.await(() -> "已认证".equals(text(approved, R.id.tv_my_renzheng_shiming)));
		// Once real name is approved, the profession row opens ProfessionActivity. Compare
		// verificationRowsWaitForTheStatusButSkillsOpen, where it opens nothing.
		click(approved, R.id.rl_my_zhiye);
		assertEquals(ProfessionActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void professionAndSkillSubmissionsShowTheirState() throws Exception {
		String tel = member();
		login(tel);
		ProfessionActivity pr = Robolectric.buildActivity(ProfessionActivity.class).setup().get();
		((EditText) pr.findViewById(R.id.et_my_renzheng_shiming_nikename)).setText("律师");
		upload(pr, R.id.tv_shiming_image);
		click(pr, R.id.tv_register);
		StandIn.await(pr::isFinishing);
		// Two skills are submitted so the list has two rows, both to check stacking and to read a
		// second row.
		for (String skill : new String[] { "营养师", "心理咨询师" }) {
			AddSkillActivity add = Robolectric.buildActivity(AddSkillActivity.class).setup().get();
			((EditText) add.findViewById(R.id.et_my_renzheng_shiming_nikename)).setText(skill);
			upload(add, R.id.tv_shiming_image);
			click(add, R.id.tv_register);
			StandIn.await(add::isFinishing);
		}
		SkillActivity sk = Robolectric.buildActivity(SkillActivity.class).setup().get();
		ViewGroup skills = sk.findViewById(R.id.ll_renzheng_skill);
		StandIn.await(() -> skills.getChildCount() == 2);
		assertTrue(skills.getChildAt(1).getTop() >= skills.getChildAt(0).getBottom());// the rows stack
		// The second skill is still pending.
		assertEquals("认证中", text(skills.getChildAt(1), R.id.tv_is_state));
		MyRenZhengActivity hub = Robolectric.buildActivity(MyRenZhengActivity.class).setup().get();
		// Both the profession and the skill rows on the hub show the pending label.
		StandIn.await(() -> "认证中...".equals(text(hub, R.id.tv_my_renzheng_zhiye)));
		assertEquals("认证中...", text(hub, R.id.tv_my_renzheng_jineng));
		VerifyApi.approve(s, uid(tel));
		// After approve, a new SkillActivity reloads and its first row reads approved.
		ViewGroup approved = Robolectric.buildActivity(SkillActivity.class).setup().get().findViewById(R.id.ll_renzheng_skill);
		StandIn.await(() -> approved.getChildCount() == 2);
		assertEquals("已认证", text(approved.getChildAt(0), R.id.tv_is_state));
	}

	// ---- rules ----

	@Test
	public void aConsultThatIsGoneClosesItsDetails() throws Exception {
		login(member());
		// No consult has this id, so the details screen finishes itself once the server answers.
		ConsultDetailsActivity a = Robolectric.buildActivity(ConsultDetailsActivity.class,
				new Intent().putExtra("cid", "999999")).setup().get();
		StandIn.await(a::isFinishing);
	}

	@Test
	public void verificationRowsWaitForTheStatusButSkillsOpen() {
		MyRenZhengActivity hub = Robolectric.buildActivity(MyRenZhengActivity.class).setup().get();// no token: the status is refused
		StandIn.settle();
		// The real-name and profession rows are clicked while the status is unknown.
		// lastStarted(ProfessionActivity.class) answers null, so no profession screen started.
		click(hub, R.id.rl_my_shiming);
		click(hub, R.id.rl_my_zhiye);
		assertNull(lastStarted(ProfessionActivity.class));
		click(hub, R.id.rl_my_jineng);
		assertEquals(SkillActivity.class.getName(), lastStarted(SkillActivity.class).getComponent().getClassName());
	}

	@Test
	public void takingNeedsRealNameVerification() throws Exception {
		String owner = member(), taker = member();
		String content = "老人护理经验请教一下 " + owner;
		// The taker's realstatus is never set, so login copies an empty value.
		publish(owner, content, "2");
		login(taker);
		View card = tabCard(content, 2);
		click(card, R.id.tv_two_me_jiedan);
		// The refusal comes as an AlertDialog screen carrying the message in "msg", and no apply
		// row is written.
		Intent ask = lastStarted(AlertDialog.class);
		assertEquals("必须实名认证通过后才可以接单", ask.getStringExtra("msg"));
		assertTrue(s.rows("apply", a -> a.optString("uid").equals(uid(taker))).isEmpty());
	}

	@Test
	public void payingAboveTheBalanceOrByAnOutsidePayerLeavesItUnpaid() throws Exception {
		String owner = member(), taker = member();
		String cid = publish(owner, "留学申请文书修改 " + owner, "3");
		choose(owner, taker, cid);
		login(owner);
		// No balance is set yet, so the wallet payment is refused.
		ConsultPayActivity p = Robolectric.buildActivity(ConsultPayActivity.class, new Intent().putExtra("cid", cid)).setup().get();
		// Drops the starts made while the screen opened, so awaitLast answers only what the pay
		// click starts.
		lastStarted();
		click(p, R.id.tv_pay);
		assertEquals("余额不足", awaitLast().getStringExtra("msg"));
		StandInServer.set(s.userByTel(owner), "balance", "500.00");
		// After the balance is raised, the other payment option is picked. The screen stays open,
		// the balance stays 500.00 and the status stays 3, so the wallet was not charged.
		p.findViewById(R.id.rb_zhifubao).performClick();
		click(p, R.id.tv_pay);
		assertEquals("支付未完成", awaitLast().getStringExtra("msg"));
		assertFalse(p.isFinishing());
		assertEquals("500.00", s.userByTel(owner).optString("balance"));
		assertEquals(3, s.find("consult", cid).optInt("status"));
	}

	// ---- helpers ----

	private String member() {
		// The phone stored as "account" is the key every helper uses to find the member again.
		return s.register(StandIn.tel(), PW).optString("account");
	}

	private void login(String tel) {
		// login copies realstatus from the server row into the preferences beside the account.
		// Changes made to the row after login do not reach them.
		JSONObject u = s.userByTel(tel);
		StandIn.logIn(u).putString("account", tel).putString("realstatus", u.optString("realstatus")).commit();
	}

	/** Publishes a consult of 120 yuan as the member (the publish screens are another job) and answers its id. */
	private String publish(String tel, String content, String type) throws Exception {
		// 5 * 86400000 ms is five days ahead, formatted as yyyy-MM-dd. Locale.ROOT keeps the
		// digits ASCII.
		String end = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(System.currentTimeMillis() + 5 * 86400000L);
		// The new consult's id comes from info_data.id in the reply.
		return StandIn.post("api/article/issue", "token", s.login(tel, PW), "cate_id", "4", "content", content, "type", type,
				"advisory_fee", "120", "end_time", end, "telephone", tel, "is_public", "1").getJSONObject("info_data").getString("id");
	}

	private void choose(String owner, String taker, String cid) throws Exception {
		// The taker applies before the owner selects them by uid, so they are an applicant when
		// chosen.
		StandIn.post("api/consult/apply", "token", s.login(taker, PW), "cid", cid);
		StandIn.post("api/consult/select", "token", s.login(owner, PW), "cid", cid, "suid", uid(taker));
	}

	/**
	 * Null until tabCard runs; consultTabShowsTheTypeAndTakesAnOrder reads it afterwards.
	 */
	private HomeActivity home;

	/** Opens the consult tab on the home screen, picks the type chip and answers the card showing the content. */
	private View tabCard(String content, int typeIndex) {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// rb_two opens the consult tab.
		home.findViewById(R.id.rb_two).performClick();
		ViewGroup chips = home.findViewById(R.id.ll_buttom);
		// Seven chips mean the type list has loaded; clicking the chip at typeIndex then reloads
		// the pager for that type.
		StandIn.await(() -> chips.getChildCount() == 7);
		chips.getChildAt(typeIndex).performClick();
		ViewGroup pager = home.findViewById(R.id.vp_two);
		View[] card = new View[1];
		// Each poll scans every pager child and keeps the last whose content matches, until one is
		// found.
		StandIn.await(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (content.equals(text(pager.getChildAt(i), R.id.tv_two_content))) {
					card[0] = pager.getChildAt(i);
				}
			}
			return card[0] != null;
		});
		// Drops the starts made while the home screen opened, so later lastStarted calls see only
		// what the test's clicks start.
		lastStarted();
		return card[0];
	}

	/** Picks a picture for the screen as the gallery would answer and waits for the upload to the stand-in. */
	private void upload(Activity a, int pick) throws Exception {
		// A 40 by 30 PNG file is made to act as the picked picture.
		File f = png(40, 30);
		click(a, pick);
		// The picker intent the click started is answered with RESULT_OK and the file's URI as
		// data, as a gallery would.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		awaitUpload();
	}

	/** Waits until the app has started a screen; then takes every started screen off the list and answers the last taken. */
	private static Intent awaitLast() {
		// peekNextStartedActivity leaves the intent queued, so lastStarted still finds it.
		StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return lastStarted();
	}
}

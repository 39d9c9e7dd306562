/*
 * Robolectric tests that drive the consult-order screens against the in-memory server from
 * StandIn.server(). Before each test the owner and the helper are created and the owner is logged
 * in. Each test seeds one or more consults with consult(status, paid), clicks through the screens,
 * and follows every started intent by building the next activity from awaitStarted(). Assertions
 * check both the text on screen and the server's JSON objects. The tests read server-side changes
 * straight from the objects that s.add and member returned, so a click followed by an await on
 * c.optInt("status") sees the update.
 */
package com.lanvevia;

import static com.lanvevia.Screens.awaitStarted;
import static com.lanvevia.Screens.list;
import static com.lanvevia.Screens.item;
import static com.lanvevia.Screens.popup;
import static com.lanvevia.Screens.refusal;
import static com.lanvevia.Screens.text;
import static com.lanvevia.Screens.type;
import static com.lanvevia.StandIn.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.o;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.consult.ConsultPayActivity;
import com.lanvevia.activity.consult.ConsultPaySucceed;
import com.lanvevia.activity.consult.ConsultScreenActivity;
import com.lanvevia.activity.consult.MoreContentActivity;
import com.lanvevia.activity.consult.MyConsultDetailsActivity;
import com.lanvevia.activity.consult.recommend.ConsultRecommendActivity;
import com.lanvevia.activity.consult.recommend.ConsultRecommendListActivity;
import com.lanvevia.activity.consult.recommend.MyJoinDetailsActivity;
import com.lanvevia.activity.my.consult.MyJoin;
import com.lanvevia.activity.my.consult.MyPublish;
import com.lanvevia.bean.json.ScreenBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** Consult orders: filter, my published and taken consults, the owner's order details, additions, applicants, recommending, receipt. */
@RunWith(RobolectricTestRunner.class)
public class ConsultOrderTest {
	/**
	 * The server that consult() and the follow, apply and recommend rows are written to, and that
	 * s.rows and s.follows query.
	 */
	private final StandInServer s = StandIn.server();
	/**
	 * The owner posts every consult; the helper is the one who applies, gets chosen, is paid and
	 * is rated.
	 */
	private JSONObject owner, helper;

	@Before
	public void members() {
		owner = member("发单人");
		helper = member("接单人");
		// Every test starts as the owner; the taken-list part of the applicant test switches to
		// the helper with logIn(helper).
		logIn(owner);
	}

	private void logIn(JSONObject u) {
		StandIn.logIn(u).commit();
	}

	private String id(JSONObject u) {
		return u.optString("id");
	}

	/** The owner's public consult, open for three more days, that the helper applied to; status 3/4 have the helper chosen. */
	private JSONObject consult(int status, double paid) {
		// A status above 2 fills suid with the helper, so statuses 3, 4 and 7 have a chosen helper
		// and status 2 has none. The end time is in seconds: now plus 3 * 86400, which the receipt
		// shows as 3 days. The fee of 100.00 is the base that raise() lifts to 160.00.
		JSONObject c = s.add("consult", o("uid", id(owner), "subject", "合同纠纷", "content", "合同纠纷需要律师看看", "type", "1",
				"advisory_fee", "100.00", "is_public", "1", "invite_id", "", "status", status, "suid", status > 2 ? id(helper) : "", "paid", paid,
				"add_content", "", "imgs", "", "viewnum", 0, "end_time", StandInServer.now() + 3 * 86400, "log", new JSONArray()));
		// One type "2" application row whose aid is the consult id, which is why the screens show
		// "1人报名".
		s.add("apply", o("type", "2", "aid", c.optString("id"), "uid", id(helper), "mobile", helper.optString("account")));
		return c;
	}

	private static void confirm() {
		// The dialog can appear only after a server reply, so this waits until one is actually
		// showing rather than taking whatever is latest.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing after the click makes isShowing false, so a following confirm() waits for the
		// next dialog instead of clicking this one again.
		d.dismiss();
		// Lets the work started by the positive button run before the test checks its effects.
		StandIn.settle();
	}

	/** Row i after the headers of the list, once it shows. */
	private static View awaitRow(View list, int i) {
		ListView lv = list(list);
		// The adapter count includes header views, so row i exists once the count exceeds i plus
		// the headers. For example, with one header, row 0 needs a count of at least 2.
		int n = i + lv.getHeaderViewsCount();
		StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > n);
		return item(lv, i);
	}

	private ActivityController<MyConsultDetailsActivity> details(JSONObject c) {
		ActivityController<MyConsultDetailsActivity> d = Robolectric.buildActivity(MyConsultDetailsActivity.class,
				new Intent().putExtra("cid", c.optString("id"))).setup();
		// Both the order number and the comment adapter come from loading, so the screen is only
		// usable once both are present.
		StandIn.await(() -> text(d.get(), R.id.tv_order).equals("订单编号:" + c.optString("id"))
				&& ((ListView) d.get().findViewById(R.id.nslv_comment)).getAdapter() != null);
		return d;
	}

	/** Back on the details screen after another screen: it reloads the order. */
	private static void back(ActivityController<MyConsultDetailsActivity> d, int id, String want) {
		// Pausing and resuming re-runs the resume path, which reloads the order; the wait then
		// blocks until the given view shows the new value.
		d.pause().resume();
		StandIn.await(() -> text(d.get(), id).equals(want));
	}

	private static String chatWith(Intent i) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Chat is opened as an ACTION_VIEW intent whose URI carries the chat partner in its
		// targetId query parameter.
		return i.getData().getQueryParameter("targetId");
	}

	private void rate(float stars) {
		// The rating dialog is recognised by its rating bar, since other dialogs may also be the
		// latest one.
		StandIn.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		((RatingBar) d.findViewById(R.id.ratingBar)).setRating(stars);
		d.findViewById(R.id.rb_two).performClick();
		// Submits with the stars set and the rb_two option chosen.
		d.findViewById(R.id.tv_consult_join_ok).performClick();
	}

	@Test
	public void filterHandsBackTheChosenPriceBandModeAndType() {
		ConsultScreenActivity a = Robolectric.buildActivity(ConsultScreenActivity.class).setup().get();
		ViewGroup money = a.findViewById(R.id.llwl_money);
		// The price bands are added after start-up, so the test waits for all four before
		// clicking.
		StandIn.await(() -> money.getChildCount() == 4);
		money.getChildAt(0).performClick();
		// The expected string holds only one price band, so picking band 1 after band 0 must leave
		// only band 1 selected.
		money.getChildAt(1).performClick();
		((ViewGroup) a.findViewById(R.id.llwl_one_by_one)).getChildAt(0).performClick();
		((ViewGroup) a.findViewById(R.id.llwl_type)).getChildAt(1).performClick();
		a.findViewById(R.id.tv_register).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ScreenBean b = (ScreenBean) shadowOf(a).getResultIntent().getSerializableExtra("screenBean");
		StringBuilder chosen = new StringBuilder();
		// Selected names are joined in price, mode and type order, which is the order of the
		// expected string.
		for (ScreenBean.PriceBean p : b.getPrice()) if (p.isSelect()) chosen.append(p.getPname());
		for (ScreenBean.OptypeBean p : b.getOptype()) if (p.isSelect()) chosen.append(p.getOname());
		for (ScreenBean.CtypeBean p : b.getCtype()) if (p.isSelect()) chosen.append(p.getName());
		assertEquals("200-500元公开招募医疗", chosen.toString());
	}

	@Test
	public void choosingAnApplicantMovesTheOrderOnAndTheHelpersTakenListShowsIt() {
		JSONObject c = consult(2, 0);
		MyPublish p = Robolectric.buildActivity(MyPublish.class).setup().get();
		View r = awaitRow(p.findViewById(R.id.lv_my_publish_consult), 0);
		assertEquals("有1人报名,去选定接单人", text(r, R.id.tv_btn));
		// Tapping the row background opens the details screen for this consult, passing its id as
		// "cid".
		r.findViewById(R.id.rl_bg).performClick();
		assertEquals(c.optString("id"), awaitStarted().getStringExtra("cid"));
		ActivityController<MyConsultDetailsActivity> d = details(c);
		assertEquals("1人报名", text(d.get(), R.id.tv_comment_number));
		// The applicants header starts the applicant list; its intent is kept so the result can be
		// delivered back to the details screen later.
		d.get().findViewById(R.id.ll_add_header).performClick();
		Intent pick = awaitStarted();
		MyJoinDetailsActivity j = Robolectric.buildActivity(MyJoinDetailsActivity.class, pick).setup().get();
		View e = awaitRow(j.findViewById(R.id.lv), 0);
		assertEquals("接单人", text(e, R.id.tv_name));
		e.findViewById(R.id.tv_enroll_attend).performClick();
		// The follow button makes the owner follow the helper on the server.
		StandIn.await(() -> s.follows(id(owner), id(helper)));
		e.findViewById(R.id.tv_enroll_phone).performClick();
		assertEquals("tel:" + helper.optString("account"), awaitStarted().getDataString());
		e.findViewById(R.id.tv_enroll_send).performClick();
		assertEquals(id(helper), chatWith(awaitStarted()));
		// Choosing the helper needs two dialogs: the first confirms the choice and moves the order
		// to status 3, the second closes the screen with RESULT_OK.
		e.findViewById(R.id.iv_select_ta).performClick();
		confirm();
		StandIn.await(() -> c.optInt("status") == 3);
		confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(j).getResultCode());
		assertTrue(j.isFinishing());
		assertEquals(id(helper), c.optString("suid"));
		// Hands RESULT_OK back to the details screen as if the applicant list had returned to it.
		shadowOf(d.get()).receiveResult(pick, Activity.RESULT_OK, null);
		// At status 3 the third button becomes the finish action.
		back(d, R.id.tv_three, "确定完成");
		assertEquals(View.VISIBLE, d.get().findViewById(R.id.rl_select).getVisibility());// the chosen helper's block
		assertEquals("接单人", text(d.get(), R.id.tv_select_username));

		// From here on the helper is logged in, so MyJoin lists the consults the helper was chosen
		// for.
		logIn(helper);
		MyJoin m = Robolectric.buildActivity(MyJoin.class).setup().get();
		View t = awaitRow(m.findViewById(R.id.lv_my_publish_consult), 0);
		assertEquals("发单人", text(t, R.id.tv_username));
		assertEquals("您已被选为接单人,快跟对方聊聊", text(t, R.id.tv_btn));
		t.findViewById(R.id.tv_btn).performClick();
		assertEquals(id(owner), chatWith(awaitStarted()));
		t.findViewById(R.id.rl_bg).performClick();
		Intent open = awaitStarted();
		// The helper opens the public details screen, not the owner's MyConsultDetailsActivity.
		assertEquals(ConsultDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(c.optString("id"), open.getStringExtra("cid"));
	}

	@Test
	public void publishedListOpensApplicantsAndChatWithTheChosenHelper() {
		consult(2, 0);
		// The list shows the later consult first, so row 0 is this status-4 order and row 1 is the
		// status-2 one.
		consult(4, 100);
		MyPublish p = Robolectric.buildActivity(MyPublish.class).setup().get();
		ViewGroup list = p.findViewById(R.id.lv_my_publish_consult);
		// On an order without a chosen helper, the row button leads to the applicant list.
		awaitRow(list, 1).findViewById(R.id.tv_btn).performClick();
		assertEquals(MyJoinDetailsActivity.class.getName(), awaitStarted().getComponent().getClassName());
		View r = awaitRow(list, 0);
		assertEquals("订单处理中，快跟对方聊聊", text(r, R.id.tv_btn));
		r.findViewById(R.id.tv_btn).performClick();
		assertEquals(id(helper), chatWith(awaitStarted()));
		// A second tap must again open chat with the same helper.
		r.findViewById(R.id.tv_btn).performClick();
		assertEquals(id(helper), chatWith(awaitStarted()));
	}

	@Test
	public void detailsPostAReplyAndAddTextThatShowsOnTheDetails() {
		JSONObject c = consult(2, 0);
		ActivityController<MyConsultDetailsActivity> d = details(c);
		d.get().findViewById(R.id.tv_say).performClick();
		// The reply box is a popup window, not a new activity.
		View pop = popup().getContentView();
		((EditText) pop.findViewById(R.id.et_comment_content)).setText("请问合同签了多久?");
		pop.findViewById(R.id.tv_send_comment_content).performClick();
		View reply = awaitRow(d.get().findViewById(R.id.nslv_comment), 0);
		assertEquals("请问合同签了多久?", text(reply, R.id.tv_content));
		// The reply time is shown as year-month-day hour:minute.
		assertTrue(text(reply, R.id.tv_timer).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		// At status 2 the first bottom button is for adding more text.
		assertEquals("补充说明", text(d.get(), R.id.tv_one));
		d.get().findViewById(R.id.tv_one).performClick();
		MoreContentActivity m = Robolectric.buildActivity(MoreContentActivity.class, awaitStarted()).setup().get();
		assertEquals("补充需求", text(m, R.id.tv_title));
		type(m, R.id.et_addcontent, "合同是去年签的");
		m.findViewById(R.id.btn_addcontent).performClick();
		StandIn.await(m::isFinishing);
		ListView replies = d.get().findViewById(R.id.nslv_comment);
		d.pause().resume();// reloads: one answer at a time, so the list is laid out before its replies come again
		// Runs main-looper tasks one at a time, for up to ten seconds, until the added text
		// appears.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& !text(d.get(), R.id.tv_add_content).equals("合同是去年签的");) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		replies.layout(replies.getLeft(), replies.getTop() + 1, replies.getRight(), replies.getBottom() + 1);// a block shown above moves it
		// Runs what the moved layout queued before the block's visibility is checked.
		StandIn.settle();
		assertEquals(View.VISIBLE, d.get().findViewById(R.id.ll_add_content).getVisibility());
	}

	/** Raises the reward of c by the plus and minus buttons from the details screen; answers the pay screen's intent. */
	private Intent raise(ActivityController<MyConsultDetailsActivity> d, MoreContentActivity[] more) {
		d.get().findViewById(R.id.tv_two).performClick();
		MoreContentActivity m = more[0] = Robolectric.buildActivity(MoreContentActivity.class, awaitStarted()).setup().get();
		// The caller has set the balance to 500.00, and the screen shows it once loaded.
		StandIn.await(() -> text(m, R.id.tv_balance).equals("您的云桥账户余额为¥500.00元"));
		m.findViewById(R.id.btn_addprice).performClick();
		m.findViewById(R.id.btn_addprice).performClick();
		m.findViewById(R.id.btn_subprice).performClick();
		// Two raises and one lowering must end at a fee of 160.00 from the base of 100.00, so
		// 60.00 is due.
		assertEquals("追加后您的酬金为¥160.00,您需要支付¥60.00", text(m, R.id.tv_addprice));
		m.findViewById(R.id.btn_addpay).performClick();
		// Paying starts the pay screen; its intent is returned to the caller.
		return awaitStarted();
	}

	@Test
	public void raisingTheRewardPaysFromTheBalanceAndAddsToTheFee() {
		JSONObject c = consult(2, 0);
		StandInServer.set(owner, "balance", "500.00");
		ActivityController<MyConsultDetailsActivity> d = details(c);
		MoreContentActivity[] more = new MoreContentActivity[1];
		Intent pay = raise(d, more);
		assertEquals(ConsultPayActivity.class.getName(), pay.getComponent().getClassName());
		ActivityController<ConsultPayActivity> pc = Robolectric.buildActivity(ConsultPayActivity.class, pay);
		// The pay screen is started for a result, so it is given MoreContentActivity as its caller
		// before setup.
		shadowOf(pc.get()).setCallingActivity(more[0].getComponentName());
		ConsultPayActivity p = pc.setup().get();
		assertEquals("¥60.00", text(p, R.id.tv_money));
		p.findViewById(R.id.tv_pay).performClick();
		StandIn.await(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		// 500.00 minus the 60.00 paid leaves 440.00.
		assertEquals("440.00", owner.optString("balance"));
		// 100.00 plus 60.00 gives 160.00.
		assertEquals("160.00", c.optString("advisory_fee"));
		// Delivering the pay result to the add screen makes it show the success dialog checked
		// next.
		shadowOf(more[0]).receiveResult(pay, Activity.RESULT_OK, null);
		assertEquals("已成功追加酬金¥60元", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the reload, the details screen shows the raised fee.
		back(d, R.id.tv_money, "160.00");
	}

	@Test
	public void receiptShowsThePaidOrderAndLeadsBackToIt() {
		JSONObject c = consult(2, 0);
		StandInServer.set(owner, "balance", "500.00");
		Intent pay = raise(details(c), new MoreContentActivity[1]);
		ConsultPayActivity p = Robolectric.buildActivity(ConsultPayActivity.class, pay).setup().get();
		p.findViewById(R.id.tv_pay).performClick();
		ConsultPaySucceed r = Robolectric.buildActivity(ConsultPaySucceed.class, awaitStarted()).setup().get();
		assertEquals("类　　别：法律", text(r, R.id.tv_type));
		// The receipt shows the 60.00 just paid, not the full 160.00 fee.
		assertEquals("悬赏金额：60.00 元", text(r, R.id.tv_money));
		// The three days come from the end time set in consult().
		assertEquals("有限期限：3 天", text(r, R.id.tv_end_time));
		r.findViewById(R.id.iv_back).performClick();
		// Going back opens the details of the same order and finishes the receipt.
		assertEquals(c.optString("id"), awaitStarted().getStringExtra("cid"));
		assertTrue(r.isFinishing());
	}

	@Test
	public void confirmingDonePaysTheHelperAndEvaluatingClosesTheOrderOnce() {
		JSONObject c = consult(4, 100);
		ActivityController<MyConsultDetailsActivity> d = details(c);
		// At status 4 with money paid, the second button offers a refund.
		assertEquals("退款", text(d.get(), R.id.tv_two));
		d.get().findViewById(R.id.tv_three).performClick();
		confirm();
		StandIn.await(() -> text(d.get(), R.id.tv_three).equals("去评价"));
		// Confirming completion moves the 100.00 held on the order to the helper's balance.
		assertEquals("100.00", helper.optString("balance"));
		MyPublish p = Robolectric.buildActivity(MyPublish.class).setup().get();
		// This row is kept so it can be used later for a second attempt at evaluating.
		View r = awaitRow(p.findViewById(R.id.lv_my_publish_consult), 0);
		assertEquals("订单已完成,期待您的好评", text(r, R.id.tv_btn));
		d.get().findViewById(R.id.tv_three).performClick();
		rate(4);
		// After the rating the bottom bar is hidden.
		StandIn.await(() -> d.get().findViewById(R.id.rl_bottom).getVisibility() == View.GONE);
		assertEquals("4.0", helper.optString("score"));
		r.findViewById(R.id.tv_btn).performClick();
		rate(5);
		// Evaluating again from the list row is refused, and the score stays at the first rating.
		assertEquals("您已评价过", refusal());
		assertEquals("4.0", helper.optString("score"));
	}

	@Test
	public void refundReturnsTheHeldMoneyToTheOwner() {
		JSONObject c = consult(4, 100);
		ActivityController<MyConsultDetailsActivity> d = details(c);
		d.get().findViewById(R.id.tv_two).performClick();
		// The refund is chosen from a popup menu and then confirmed.
		popup().getContentView().findViewById(R.id.btn_ms_three).performClick();
		confirm();
		// The refund moves the order to status 6 and returns the 100.00 to the owner; the helper
		// gets nothing.
		StandIn.await(() -> c.optInt("status") == 6);
		assertEquals("100.00", owner.optString("balance"));
		assertEquals("0.00", helper.optString("balance"));
		assertEquals(View.GONE, d.get().findViewById(R.id.rl_bottom).getVisibility());
	}

	@Test
	public void helpersAskForCompletionIsAcceptedOrDisputed() {
		JSONObject c = consult(7, 100);
		// Both screens load the order at status 7, so both show the buttons for a helper's request
		// for completion.
		ActivityController<MyConsultDetailsActivity> first = details(c), second = details(c);
		first.get().findViewById(R.id.tv_two).performClick();
		confirm();
		// Disputing moves the order to status 8 and turns the third button into contacting
		// support.
		StandIn.await(() -> text(first.get(), R.id.tv_three).equals("联系客服"));
		assertEquals(8, c.optInt("status"));
		// Putting status back to 7 lets the second screen's still-shown buttons act on a pending
		// request again.
		StandInServer.set(c, "status", 7);
		second.get().findViewById(R.id.tv_three).performClick();
		confirm();
		// Accepting moves the order to status 5 and pays the helper the 100.00.
		StandIn.await(() -> c.optInt("status") == 5);
		assertEquals("100.00", helper.optString("balance"));
	}

	@Test
	public void anOverdueConsultIsDelayedSevenDays() {
		JSONObject c = consult(2, 0);
		// An end time 60 seconds in the past makes the order overdue.
		StandInServer.set(c, "end_time", StandInServer.now() - 60);
		ActivityController<MyConsultDetailsActivity> d = details(c);
		assertEquals("延长7天", text(d.get(), R.id.tv_two));
		d.get().findViewById(R.id.tv_two).performClick();
		confirm();
		// After the extension, the second button goes back to raising the reward.
		StandIn.await(() -> text(d.get(), R.id.tv_two).equals("追加悬赏"));
		// The new end time is about seven days from now, allowing 5 seconds for the time the test
		// takes.
		assertEquals(7 * 86400, c.optLong("end_time") - StandInServer.now(), 5);
	}

	@Test
	public void recommendingByShareAndToAFriendReachesTheStandIn() {
		JSONObject c = consult(2, 0), friend = member("朋友");
		// The owner follows the friend, which makes the friend show in the recommend list and in
		// its count.
		s.add("follow", o("uid", id(owner), "fid", id(friend)));
		ActivityController<MyConsultDetailsActivity> d = details(c);
		d.get().findViewById(R.id.tv_three).performClick();
		// Only the consultBean extra is carried over into a fresh intent for the recommend screen.
		Intent withBean = new Intent().putExtra("consultBean", awaitStarted().getSerializableExtra("consultBean"));
		ConsultRecommendActivity a = Robolectric.buildActivity(ConsultRecommendActivity.class, withBean).setup().get();
		StandIn.await(() -> text(a, R.id.tv_numoftxl).equals("1人已加入星友社"));
		PrintStream out = System.out;
		ByteArrayOutputStream umeng = new ByteArrayOutputStream();
		// The share click prints its result to standard output, so output is captured for the
		// click and restored in finally even if the click throws.
		System.setOut(new PrintStream(umeng, true));
		try {
			a.findViewById(R.id.tv_weixin).performClick();
		} finally {
			System.setOut(out);
		}
		assertTrue(umeng.toString().contains("WEIXIN, nothing sent: 酬金100.00元,请高手帮忙\n——新中产付费办事互助平台 | 合同纠纷需要律师看看 | " + owner.optString("avatar_img") + " | http://www.app.example/detail/" + c.optString("id")));
		// Sharing also records a recommend row for this consult.
		StandIn.await(() -> s.rows("recommend", x -> x.optString("cid").equals(c.optString("id"))).size() == 1);
		a.findViewById(R.id.rl_recom_txl).performClick();
		ConsultRecommendListActivity l = Robolectric.buildActivity(ConsultRecommendListActivity.class, awaitStarted()).setup().get();
		assertEquals("引荐通讯录好友", text(l, R.id.tv_title));
		View f = awaitRow(l.findViewById(R.id.lv_consult_recom_list), 0);
		assertEquals("朋友", text(f, R.id.tv_nikename));
		f.findViewById(R.id.cb_select).performClick();
		// Each selected friend adds one entry to the header.
		assertEquals(1, ((ViewGroup) l.findViewById(R.id.ll_recommend_header)).getChildCount());
		l.findViewById(R.id.btn_activity_publishneed).performClick();
		StandIn.await(l::isFinishing);
		assertEquals(1, s.rows("recommend", x -> x.optString("to_uid").equals(id(friend))).size());
		// Recommending to the friend also leaves a message for the friend that points at the
		// consult.
		assertFalse(s.rows("msg", x -> x.optString("uid").equals(id(friend)) && x.optString("target_id").equals(c.optString("id"))).isEmpty());
	}
}

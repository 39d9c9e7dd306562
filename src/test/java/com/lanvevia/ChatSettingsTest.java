/*
 * Robolectric tests that drive the chat, map, notification settings, consultation record and
 * blacklist screens against a StandInServer backend. Each test seeds rows with s.add or
 * s.register, opens a screen through Screens.open, and waits for asynchronous loads with
 * StandIn.await or by idling the main looper. It then checks both the views and the server rows.
 * logIn runs before every test and registers the member whose id is kept in me and stored as the
 * logged-in user. The private helpers find views by type, read switch state and seed records.
 */
package com.lanvevia;

import static com.lanvevia.Screens.answer;
import static com.lanvevia.Screens.list;
import static com.lanvevia.Screens.open;
import static com.lanvevia.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.activity.consult.MyConsultDetailsActivity;
import com.lanvevia.activity.msg.ConversationStaticActivity;
import com.lanvevia.activity.msg.MapBdActivity;
import com.lanvevia.activity.msg.MsgSetting;
import com.lanvevia.activity.my.GaoBoShiActivity;
import com.lanvevia.activity.my.gaoboshi.GaoBoShiDetailsActivity;
import com.lanvevia.activity.my.setting.BlackManageActivity;
import com.lanvevia.widght.xList.XListView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Chat with its order banner, the map, notification settings, expert consultation records and the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
	/**
	 * Set by logIn before each test; every seeding and lookup in the tests goes through this
	 * server.
	 */
	private StandInServer s;
	/**
	 * Id of the logged-in member; server rows are matched against it through their uid fields.
	 */
	private String me;

	@Before
	public void logIn() {
		// The server has to exist before member() can register on it, and the login preferences
		// are only committed once the member is known.
		s = StandIn.server();
		me = member();
		StandIn.logIn(s.user(me)).commit();
	}

	/**
	 * Registers with a fresh phone number and the shared password and keeps only the id; members
	 * made here act as the other party in chats, records and blacklists.
	 */
	private String member() {
		return s.register(StandIn.tel(), StandIn.PW).optString("id");
	}

	/**
	 * Depth-first, pre-order search that checks v itself before its children and returns the first
	 * view of class c, or null when there is none. The chat test relies on this order, because it
	 * takes the first ListView, EditText and Button inside the conversation view as the message
	 * list, the input and the send button.
	 */
	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void privateChatFromAConsultShowsTheOrderBannerAndTheMessagesSent() throws Exception {
		String helper = member();
		// The consult belongs to me and is answered by helper, so the private-message button leads
		// to a chat with helper. end_time is now plus 86400 seconds, one day ahead.
		JSONObject c = s.add("consult", StandInServer.o("uid", me, "suid", helper, "status", 4, "subject", "租房合同",
				"content", "房东不退押金该怎么办呢请帮忙看看", "is_public", "1", "type", "1", "advisory_fee", "100",
				"end_time", StandInServer.now() + 86400, "log", new JSONArray()));
		MyConsultDetailsActivity details = open(MyConsultDetailsActivity.class, new Intent().putExtra("cid", c.optString("id")));
		// The details arrive asynchronously, so the test waits until the content text is filled
		// before it presses the private-message button.
		StandIn.await(() -> text(details, R.id.tv_content).length() > 0);
		details.findViewById(R.id.iv_sixin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chat = shadowOf(details).getNextStartedActivity();
		// The started intent is resolved through the package manager rather than read from its
		// component, so an implicit intent also passes if it resolves to
		// ConversationStaticActivity.
		assertEquals(ConversationStaticActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(chat, 0).activityInfo.name);
		FragmentActivity conversation = open(ConversationStaticActivity.class, chat);
		// Advances the main looper by 600 ms so that delayed posts run before the title and the
		// banner are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(s.user(helper).optString("username"), text(conversation, R.id.tv_title));
		// The banner is the prefix, the consult id, a full-width space and the consult content.
		assertEquals("订单编号: " + c.optString("id") + "　房东不退押金该怎么办呢请帮忙看看", text(conversation, R.id.tv_content));
		// The default passed is true, so this only passes if opening the chat has written isRead
		// as false.
		assertFalse(App.getInstance().getSetting().getBoolean("isRead", true));

		View chatView = conversation.findViewById(R.id.conversation);
		ListView list = find(chatView, ListView.class);
		// The chat starts empty; sending one message adds exactly one item, and that item is the
		// plain text typed.
		assertEquals(0, list.getAdapter().getCount());
		find(chatView, EditText.class).setText("押金合同在这里");
		find(chatView, Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("押金合同在这里", list.getAdapter().getItem(0));
	}

	@Test
	public void mapShowsTheGivenPlace() {
		MapBdActivity map = open(MapBdActivity.class, new Intent().putExtra("lat", 30.5).putExtra("lng", 114.3));
		assertEquals("当前位置", text(map, R.id.tv_title));
		assertEquals(View.INVISIBLE, map.findViewById(R.id.tv_register).getVisibility());
		// The map view's content description carries the given place as "lat,lng", with 30.5 and
		// 114.3 giving "30.5,114.3".
		assertEquals("30.5,114.3", map.findViewById(R.id.bmapView).getContentDescription());
	}

	@Test
	public void mapPicksTheCurrentPlaceAndSaysSo() {
		// In pick mode the current place comes from the lat and lng strings kept in settings.
		App.getInstance().getSetting().edit().putString("lat", "31.2").putString("lng", "121.4").commit();
		// An AtomicInteger serves as a mutable counter that the anonymous receiver can capture; it
		// counts broadcasts with the action "location".
		AtomicInteger said = new AtomicInteger();
		App.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				said.incrementAndGet();
			}
		}, new IntentFilter("location"));
		MapBdActivity map = open(MapBdActivity.class, new Intent().putExtra("getOk", true));
		assertEquals("选择您的位置", text(map, R.id.tv_title));
		map.findViewById(R.id.bmapView).performClick();
		// The toast joins the picked latitude and longitude with ":::".
		assertEquals("您选择的位置在31.2:::121.4", ShadowToast.getTextOfLatestToast());
		map.findViewById(R.id.tv_register).performClick();
		// Confirming the place sends exactly one "location" broadcast and finishes the map, and
		// the stored lat stays "31.2".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, said.get());
		assertTrue(map.isFinishing());
		assertEquals("31.2", App.getInstance().getSetting().getString("lat", ""));
	}

	/**
	 * Treats rl_content becoming GONE as the sign that the settings have finished loading, so
	 * tests never read the switches before that.
	 */
	private MsgSetting openSettings() {
		MsgSetting screen = open(MsgSetting.class, null);
		StandIn.await(() -> screen.findViewById(R.id.rl_content).getVisibility() == View.GONE);
		return screen;
	}

	/**
	 * Throws ClassCastException if the id is not a CompoundButton.
	 */
	private static boolean on(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void aNotificationSwitchedOffStaysOffAfterReopening() {
		MsgSetting screen = openSettings();
		assertTrue(on(screen, R.id.swc_notification) && on(screen, R.id.swc_consult));
		screen.findViewById(R.id.swc_consult).performClick();
		// The settings are saved when the screen is left, so the test presses back before it waits
		// for msgset to change on the server.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// msgset is four comma-separated flags. From the expectations here, the first is the
		// master switch, the third is consult and the fourth is comment, so consult off gives
		// "1,1,0,1".
		StandIn.await(() -> s.user(me).optString("msgset").equals("1,1,0,1"));
		SharedPreferences push = App.getInstance().getSharedPreferences("jpush", 0);
		// While notifications stay on, the "jpush" preferences hold the days "1,2,3,4,5" and the
		// hours "0-23".
		assertEquals("1,2,3,4,5", push.getString("push_days", null));
		assertEquals("0-23", push.getString("push_hours", null));

		MsgSetting again = openSettings();
		assertFalse(on(again, R.id.swc_consult));
		assertTrue(on(again, R.id.swc_notification) && on(again, R.id.swc_guanzhu) && on(again, R.id.swc_comment));
	}

	@Test
	public void theMasterSwitchTurnsEveryNotificationAndPushOffAndOneTurnsItOn() {
		MsgSetting screen = openSettings();
		// Turning the master switch off turns off all three sub-switches at once, and msgset
		// becomes "0,0,0,0" with push_days emptied.
		screen.findViewById(R.id.swc_notification).performClick();
		assertFalse(on(screen, R.id.swc_guanzhu) || on(screen, R.id.swc_consult) || on(screen, R.id.swc_comment));
		screen.findViewById(R.id.iv_back).performClick();
		StandIn.await(() -> s.user(me).optString("msgset").equals("0,0,0,0"));
		assertEquals("", App.getInstance().getSharedPreferences("jpush", 0).getString("push_days", null));

		MsgSetting again = openSettings();
		// Turning a single sub-switch back on turns the master switch on too, which gives
		// "1,0,0,1".
		again.findViewById(R.id.swc_comment).performClick();
		assertTrue(on(again, R.id.swc_notification));
		again.onBackPressed();
		StandIn.await(() -> s.user(me).optString("msgset").equals("1,0,0,1"));
	}

	/**
	 * Seeds a consultation record with status "1"; pic is a comma-separated list of image
	 * addresses.
	 */
	private JSONObject record(String uid, String content, String pic) {
		return s.add("gaoboshi", StandInServer.o("uid", uid, "status", "1", "content", content, "remark", "", "pic", pic, "gbstel", "13900001111"));
	}

	@Test
	public void myConsultationRecordsOpenTheirDetails() {
		// One record belongs to another member. The two records of me then appear at positions 1
		// and 2, the later-added one first.
		record(member(), "别人的咨询", "");
		record(me, "第一次咨询", "");
		record(me, "孩子升学怎么选学校", "http://www.app.example/a.jpg,http://www.app.example/b.jpg");
		GaoBoShiActivity records = open(GaoBoShiActivity.class, null);
		XListView list = records.findViewById(R.id.lv);
		// Waits for both the adapter and a count of 4, because the adapter is only set once the
		// load returns.
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("孩子升学怎么选学校", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_content)).getText());
		assertEquals("第一次咨询", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_content)).getText());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent next = shadowOf(records).getNextStartedActivity();
		assertEquals(GaoBoShiDetailsActivity.class.getName(), next.getComponent().getClassName());

		GaoBoShiDetailsActivity details = open(GaoBoShiDetailsActivity.class, next);
		StandIn.await(() -> text(details, R.id.tv_content).length() > 0);
		assertEquals("孩子升学怎么选学校", text(details, R.id.tv_content));
		assertEquals(s.user(me).optString("username"), text(details, R.id.tv_name));
		// The two comma-separated pic addresses of the opened record become two grid items.
		assertEquals(2, ((AdapterView<?>) details.findViewById(R.id.nsgv)).getAdapter().getCount());
		details.findViewById(R.id.tv_cell).performClick();
		// Tapping tv_cell starts an intent whose data is a tel: URI of the record's gbstel number.
		assertEquals("tel:13900001111", shadowOf(details).getNextStartedActivity().getDataString());
	}

	@Test
	public void removingBlacklistedPeopleTakesThemOffTheListUntilItIsEmpty() {
		// me blocks a and b, and other also blocks a, so the title counts only the rows of me:
		// "黑名单(2)".
		String a = member(), b = member(), other = member();
		s.add("black", StandInServer.o("uid", me, "black_uid", a));
		s.add("black", StandInServer.o("uid", me, "black_uid", b));
		s.add("black", StandInServer.o("uid", other, "black_uid", a));
		BlackManageActivity screen = open(BlackManageActivity.class, null);
		ListView list = list(screen, R.id.lv_black_manage);
		StandIn.await(() -> text(screen, R.id.tv_title).equals("黑名单(2)"));
		String first = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_name)).getText().toString();
		// Row 1 shows b, the later-added block, first.
		assertEquals(s.user(b).optString("username"), first);

		// A tap only asks for confirmation; both rows of me stay on the server until the positive
		// button is answered.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		StandIn.settle();
		assertEquals(2, s.rows("black", x -> x.optString("uid").equals(me)).size());
		answer(AlertDialog.BUTTON_POSITIVE);
		StandIn.await(() -> text(screen, R.id.tv_title).equals("黑名单(1)"));
		assertEquals(1, s.rows("black", x -> x.optString("uid").equals(me)).size());
		assertEquals(a, s.rows("black", x -> x.optString("uid").equals(me)).get(0).optString("black_uid"));

		// A long press goes through the same confirmation and removes a, the last row of me.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 0);
		answer(AlertDialog.BUTTON_POSITIVE);
		StandIn.await(() -> text(screen, R.id.tv_title).equals("黑名单(0)"));
		// The row in which other blocks a survives, so removals touch only the rows of the
		// logged-in member.
		assertEquals(1, s.rows("black", x -> x.optString("black_uid").equals(a)).size());

		BlackManageActivity again = open(BlackManageActivity.class, null);
		StandIn.await(() -> text(again, R.id.tv_title).equals("黑名单(0)"));
		ListView empty = list(again, R.id.lv_black_manage);
		// Header and footer views are taken off the adapter count, so 0 means that no blacklist
		// rows remain.
		assertEquals(0, empty.getAdapter().getCount() - empty.getHeaderViewsCount() - empty.getFooterViewsCount());
	}
}

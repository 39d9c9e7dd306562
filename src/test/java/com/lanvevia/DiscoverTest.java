/*
 * Covers the discover tab and the screens it reaches, under a 360 by 1400 dp configuration so
 * lists lay out many rows at once. member(name, gender) gives each member a name ending in part of
 * its phone, so rows can be found by exact text; say() seeds circle posts through the API.
 * rowShowing polls a ListView until one of its laid-out rows shows a given text, while names and
 * comments read lists into values for assertions. The push tests send the broadcasts the push
 * service would send and idle the main looper so the receivers run before the checks.
 */
package com.lanvevia;

import static com.lanvevia.Screens.click;
import static com.lanvevia.Screens.lastStarted;
import static com.lanvevia.Screens.text;
import static com.lanvevia.Screens.top;
import static com.lanvevia.Screens.withText;
import static com.lanvevia.StandIn.PW;
import static com.lanvevia.StandIn.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.find.AddressBookActivity;
import com.lanvevia.activity.find.GaoCircleActivity;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.activity.find.NewPersonActivity;
import com.lanvevia.activity.find.RequestSerachActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.activity.msg.MessageDetailsActivity;
import com.lanvevia.activity.my.OtherFansActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Discover: the tab, the circle, new people and their filter, phone contacts, the message centre and push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class DiscoverTest {
	/**
	 * One server is shared by the whole class. Members are fresh per test and rows are matched by
	 * uid or post id.
	 */
	private final StandInServer s = StandIn.server();

	// ---- jobs ----

	@Test
	public void discoverTabOpensItsScreens() {
		login(member("发现者", "1"));
		App app = (App) RuntimeEnvironment.getApplication();
		// isRead is set to true first so the final check can show that visiting the tab wrote it
		// back to false.
		app.getSetting().edit().putBoolean("isRead", true).commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home, R.id.rb_four);
		// Drops the starts made while the home screen opened.
		lastStarted();
		// After rb_four is clicked, the discover tab is the fragment at index 2.
		View tab = home.getSupportFragmentManager().getFragments().get(2).getView();
		assertEquals("发现", text(tab, R.id.tv_title));
		// ids and screens are paired by index: clicking ids[i] must start screens[i].
		int[] ids = { R.id.tv_gaopquan, R.id.tv_new_person, R.id.tv_address_book, R.id.iv_right };
		Class<?>[] screens = { GaoCircleActivity.class, NewPersonActivity.class, AddressBookActivity.class, MessageActivity.class };
		for (int i = 0; i < ids.length; i++) {
			click(tab, ids[i]);
			assertEquals(screens[i].getName(), lastStarted().getComponent().getClassName());
		}
		// The default of true means this passes only if false was written.
		assertFalse(app.getSetting().getBoolean("isRead", true));
	}

	@Test
	public void circleShowsPostsWithPhotosTakesLikesAndComments() throws Exception {
		String a = member("圈友甲", "1"), b = member("圈友乙", "0"), c = member("圈友丙", "1");
		// Two image URLs are joined by a comma; the post id is kept as photos to match praise and
		// reply rows.
		String photos = say(b, "周末爬山的照片 " + b, "http://images.example/aa11,http://images.example/bb22");
		say(c, "今天读完了一本书 " + c, "");
		login(a);
		GaoCircleActivity g = Robolectric.buildActivity(GaoCircleActivity.class).setup().get();
		ListView list = g.findViewById(R.id.lv_gao_circle);
		View post = rowShowing(list, R.id.tv_content, "周末爬山的照片 " + b);
		assertNotNull(rowShowing(list, R.id.tv_content, "今天读完了一本书 " + c));
		assertEquals(name(b), text(post, R.id.tv_nickname));
		GridView grid = post.findViewById(R.id.nsgv_gao_ciecle_image);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid adapter holds each URL with a "-activity" suffix, so item 1 is the second URL
		// plus that suffix.
		assertEquals("http://images.example/bb22-activity", grid.getAdapter().getItem(1));

		click(post, R.id.tv_love);
		StandIn.await(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The like count goes from 0 to 1.
		assertEquals("1", text(post, R.id.tv_love));
		assertEquals(1, s.rows("praise", p -> p.optString("aid").equals(photos) && p.optString("uid").equals(uid(a))).size());

		click(post, R.id.tv_comment);
		((EditText) top().findViewById(R.id.et_comment_content)).setText("风景真好");
		click(top(), R.id.tv_send_comment_content);
		// The reply row's rid is the post id.
		StandIn.await(() -> !s.rows("sayreply", r -> r.optString("rid").equals(photos)).isEmpty());
		assertEquals("风景真好", s.rows("sayreply", r -> r.optString("rid").equals(photos)).get(0).optString("reply_content"));
		// The row is looked up again on each poll, since the list may rebuild its views after the
		// reply. comments joins the lines as "name: text".
		StandIn.await(() -> comments(rowShowing(list, R.id.tv_content, "周末爬山的照片 " + b)).equals(name(a) + ": 风景真好"));
		assertEquals("1", text(rowShowing(list, R.id.tv_content, "周末爬山的照片 " + b), R.id.tv_love));

		// Logging in as c and building a new screen shows the comment and the like coming from the
		// server, not from a's screen.
		login(c);
		ListView again = Robolectric.buildActivity(GaoCircleActivity.class).setup().get().findViewById(R.id.lv_gao_circle);
		View listed = rowShowing(again, R.id.tv_content, "周末爬山的照片 " + b);
		assertEquals(name(a) + ": 风景真好", comments(listed));
		assertEquals("1", text(listed, R.id.tv_comment));
		click(listed, R.id.civ_header);
		// Tapping the author's avatar starts a screen with the author's uid.
		assertEquals(uid(b), lastStarted().getStringExtra("uid"));
	}

	@Test
	public void aUsersCircleShowsOnlyTheirPosts() throws Exception {
		String a = member("看客", "1"), b = member("作者", "0"), c = member("旁人", "1");
		say(b, "第一条动态 " + b, "");
		say(b, "第二条动态 " + b, "");
		say(c, "别人的动态 " + c, "");
		login(a);
		// The uid extra limits the list to b's posts, so c's post is left out.
		GaoCircleDetailsActivity d = Robolectric.buildActivity(GaoCircleDetailsActivity.class,
				new Intent().putExtra("uid", uid(b))).setup().get();
		ListView list = d.findViewById(R.id.lv_gao_circle);
		StandIn.await(() -> list.getChildCount() == 2);
		assertEquals(name(b) + "的圈子", text(d.getWindow().getDecorView(), R.id.tv_title));
		// Newest first: the second post is listed above the first.
		assertEquals("第二条动态 " + b, text(list.getChildAt(0), R.id.tv_content));
		assertEquals("第一条动态 " + b, text(list.getChildAt(1), R.id.tv_content));
	}

	@Test
	public void newPeopleListsSearchesAndFollowsThenUnfollows() {
		String a = member("新人甲", "1"), b = member("新人乙", "0"), c = member("新人丙", "1");
		login(a);
		NewPersonActivity n = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
		ListView list = n.findViewById(R.id.lv_new_person);
		View rowB = rowShowing(list, R.id.tv_nikename, name(b));
		assertNotNull(rowShowing(list, R.id.tv_nikename, name(c)));
		assertEquals("+ 关注", text(rowB, R.id.tv_is_attention));

		((EditText) n.findViewById(R.id.et_scan)).setText(name(c));
		click(n, R.id.iv_scan);
		StandIn.await(() -> list.getChildCount() == 1 && name(c).equals(text(list.getChildAt(0), R.id.tv_nikename)));

		click(list.getChildAt(0), R.id.tv_is_attention);
		StandIn.await(() -> "已关注".equals(text(list.getChildAt(0), R.id.tv_is_attention)));
		// The follow is on the server and shows on c's fans screen.
		assertTrue(s.follows(uid(a), uid(c)));
		assertEquals(List.of(name(a)), fans(c));
		// A new screen loads the followed state from the server.
		NewPersonActivity reopened = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
		assertEquals("已关注", text(rowShowing(reopened.findViewById(R.id.lv_new_person), R.id.tv_nikename, name(c)), R.id.tv_is_attention));

		// Clicking the same button again unfollows: the edge is gone and c's fans list is empty.
		click(list.getChildAt(0), R.id.tv_is_attention);
		StandIn.await(() -> "+ 关注".equals(text(list.getChildAt(0), R.id.tv_is_attention)));
		assertFalse(s.follows(uid(a), uid(c)));
		assertEquals(List.of(), fans(c));
	}

	@Test
	public void filterFormNarrowsNewPeopleByInterestsAndGender() {
		String a = member("筛选人", "1"), woman = member("读书女", "0"), man = member("读书男", "1"), other = member("旅行女", "0");
		// Interests are comma-separated on the server rows.
		StandInServer.set(s.userByTel(woman), "interest", "读书,音乐");
		StandInServer.set(s.userByTel(man), "interest", "读书");
		StandInServer.set(s.userByTel(other), "interest", "旅行");
		login(a);
		NewPersonActivity n = Robolectric.buildActivity(NewPersonActivity.class).setup().get();
		// Waits for the list to load before the filter opens.
		rowShowing(n.findViewById(R.id.lv_new_person), R.id.tv_nikename, name(man));
		// With no sex and the tags 旅行 or 音乐, other (旅行) and woman (读书,音乐) match, but man (读书 only)
		// does not.
		assertEquals(List.of(name(other), name(woman)), filter(n, null, "旅行", "音乐"));
		// 女 with 读书 keeps woman only: man has 读书 but the other gender, and other lacks 读书.
		assertEquals(List.of(name(woman)), filter(n, "女", "读书"));
	}

	@Test
	public void contactsMatchRegisteredPhonesAndInviteTheOthers() {
		String a = member("通讯录主人", "1"), b = member("老同学", "0");
		// Each contact row is id, name, number. b's phone is written with a dash and a space, so
		// it must be normalised to match the registered member. The second number is unregistered
		// and goes to the invite list.
		Screens.Contacts.rows = new String[][] { { "1", "张三", b.substring(0, 3) + "-" + b.substring(3, 7) + " " + b.substring(7) },
				{ "2", "李四", "13912345678" } };
		// Screens.Contacts answers queries on the contacts authority, with the rows set just
		// above.
		Robolectric.setupContentProvider(Screens.Contacts.class, ContactsContract.AUTHORITY);
		login(a);
		AddressBookActivity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
		ListView invite = book.findViewById(R.id.lv_invite);
		// The adapter check waits for the contacts load before counting rows.
		StandIn.await(() -> invite.getAdapter() != null && invite.getChildCount() == 1);
		assertEquals("李四", text(invite.getChildAt(0), R.id.tv_nikename));
		assertEquals("1位好友可邀请", text(book.getWindow().getDecorView(), R.id.tv_invite_count));
		click(invite.getChildAt(0), R.id.tv_invite);
		Intent sms = lastStarted();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Inviting starts a SENDTO intent to an smsto: URI of the unregistered number.
		assertEquals("smsto:13912345678", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains("邀您加入"));

		// The registered contact is listed for following, by member name rather than contact name.
		View member = rowShowing(book.findViewById(R.id.lv_attention), R.id.tv_nikename, name(b));
		assertEquals("+ 关注", text(member, R.id.tv_is_attention));
		click(member, R.id.tv_is_attention);
		StandIn.await(() -> "已关注".equals(text(member, R.id.tv_is_attention)));
		assertTrue(s.follows(uid(a), uid(b)));
	}

	@Test
	public void messageCentreListsKindsAndShowsAKindThenRead() throws Exception {
		String a = member("收信人", "1"), b = member("粉丝", "0");
		// b follows a through the API, which gives a the follow message.
		StandIn.post("api/group/addFollower", "token", s.login(b, PW), "fid", uid(a));
		login(a);
		MessageActivity m = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = m.findViewById(R.id.lv_message);
		View follow = rowShowing(list, R.id.tv_type, "关注提醒");
		assertEquals(name(b) + " 关注了你", text(follow, R.id.tv_last_message));
		// One unread follow message.
		assertEquals("1", text(follow, R.id.tv_message_count));
		// The child index is passed as the position, which holds while the list is not scrolled.
		list.performItemClick(follow, list.indexOfChild(follow), 0);
		Intent open = lastStarted();
		assertEquals("follow", open.getStringExtra("type"));

		MessageDetailsActivity d = Robolectric.buildActivity(MessageDetailsActivity.class, open).setup().get();
		ListView details = d.findViewById(R.id.lv_message_details);
		StandIn.await(() -> details.getChildCount() == 1);
		assertEquals("关注提醒", text(d.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(name(b) + " 关注了你", text(details.getChildAt(0), R.id.tv_content));
		// The first 10 characters of the time are today's date in yyyy-MM-dd.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis()),
				text(details.getChildAt(0), R.id.tv_timer).substring(0, 10));

		ListView after = Robolectric.buildActivity(MessageActivity.class).setup().get().findViewById(R.id.lv_message);
		// After the details were opened, the unread count is hidden, so the kind is read.
		assertEquals(View.GONE, rowShowing(after, R.id.tv_type, "关注提醒").findViewById(R.id.tv_message_count).getVisibility());
	}

	// ---- push ----

	@Test
	public void tappedPushOpensWhatItNames() throws Exception {
		String owner = member("咨询人", "1");
		login(member("推送接收者", "1"));
		// End date five days ahead, as in publishing a consult.
		String end = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(System.currentTimeMillis() + 5 * 86400000L);
		String cid = StandIn.post("api/article/issue", "token", s.login(owner, PW), "cate_id", "4", "content", "推送里的咨询 " + owner,
				"type", "1", "advisory_fee", "50", "end_time", end, "telephone", owner, "is_public", "1")
				.getJSONObject("info_data").getString("id");
		// An opened notification whose JSON names type consult and its id starts the consult
		// details screen.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"consult\",\"target_id\":\"" + cid + "\"}");
		Intent consult = lastStarted(ConsultDetailsActivity.class);
		ConsultDetailsActivity c = Robolectric.buildActivity(ConsultDetailsActivity.class, consult).setup().get();
		StandIn.await(() -> ("推送里的咨询 " + owner).equals(text(c.getWindow().getDecorView(), R.id.tv_consult_details_content)));

		// Each row gives a type, the screen it must start, and the extra that must carry
		// target_id, or null when none is checked.
		String[][] kinds = { { "activity", ActivityDetailsActivity.class.getName(), "aid" },
				{ "follow", SpaceActivity.class.getName(), "uid" }, { "say", MessageActivity.class.getName(), null } };
		for (String[] k : kinds) {
			push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"" + k[0] + "\",\"target_id\":\"7\"}");
			Intent i = lastStarted();
			assertEquals(k[1], i.getComponent().getClassName());
			if (k[2] != null) {
				assertEquals("7", i.getStringExtra(k[2]));
			}
		}
		// An empty target_id starts no screen.
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"consult\",\"target_id\":\"\"}");
		assertNull(lastStarted());
	}

	@Test
	public void receivedPushMarksUnreadStoresStatusAndClearWipesData() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		login(member("状态接收者", "1"));
		HomeActivity.mHomeActivity = null; // the app's screens are closed when the push comes
		// A received realstatus push marks the messages unread and stores the value in the
		// preferences.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"realstatus\",\"value\":\"1\"}");
		assertTrue(app.getSetting().getBoolean("isRead", false));
		assertEquals("1", app.getSetting().getString("realstatus", ""));
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_EXTRA, "{\"type\":\"permtype\",\"value\":\"3\"}");
		assertEquals("3", app.getSetting().getString("permtype", ""));

		File db = app.getDatabasePath("xUtils.db");
		assertTrue(db.exists());// the database App opened at start
		// The "clear" message empties the token and deletes the database file.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "clear");
		assertEquals("", app.getSetting().getString("token", ""));
		assertFalse(db.exists());
		// delete succeeds only on an empty folder, so this also shows clear left nothing in it.
		// The second clear then runs with no folder and must not throw.
		assertTrue(db.getParentFile().delete());
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "clear");// no databases folder now
	}

	// ---- helpers ----

	/** Fills the filter form the new people screen opens, hands its answer back and answers the names then listed. */
	private static List<String> filter(NewPersonActivity n, String sex, String... interests) {
		// tv_seek starts the filter form as a separate screen.
		click(n, R.id.tv_seek);
		Intent form = lastStarted();
		RequestSerachActivity f = Robolectric.buildActivity(RequestSerachActivity.class, form).setup().get();
		View page = f.getWindow().getDecorView();
		if (sex != null) {
			click(page, R.id.rl_sex);
			// The sex choice is made in the dialog on top and copied into tv_sex.
			click(withText(top(), sex));
			assertEquals(sex, text(page, R.id.tv_sex));
		}
		click(page, R.id.rl_love);
		ViewGroup tags = top().findViewById(R.id.gv_profession);
		// The interest tags load asynchronously into the dialog's grid.
		StandIn.await(() -> tags.getChildCount() > 0);
		for (String t : interests) {
			click(withText(tags, t));
		}
		click(top(), R.id.tv_profession_submit);
		// tv_love shows the chosen tags joined by commas in click order.
		assertEquals(String.join(",", interests), text(page, R.id.tv_love));
		click(page, R.id.tv_ok);
		// The form's result is handed back by hand, since the two activities were built
		// separately.
		shadowOf(n).receiveResult(form, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// settle lets the filtered search reply arrive before the names are read.
		StandIn.settle();
		return names(n.findViewById(R.id.lv_new_person), R.id.tv_nikename);
	}

	/** Sends the broadcast the push service would bring. */
	private static void push(String action, String key, String value) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).addCategory("com.lanvevia").putExtra(key, value));
		// Idling the main looper runs the receiver, so the effects are visible on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers a member with a name of its own and a gender; answers the phone. */
	private String member(String name, String gender) {
		String tel = StandIn.tel();
		// The name ends with the phone's characters from index 7 on, making it unique per member.
		StandInServer.set(s.register(tel, PW), "username", name + tel.substring(7), "gender", gender);
		return tel;
	}

	private String name(String tel) {
		return s.userByTel(tel).optString("username");
	}

	private void login(String tel) {
		// Only the account is copied, beside what StandIn.logIn writes.
		StandIn.logIn(s.userByTel(tel)).putString("account", tel).commit();
	}

	/** Publishes a circle post as the member (the publish screen is another job); answers its id. */
	private String say(String tel, String content, String images) throws Exception {
		// images is a comma-separated URL list, or empty for a text-only post.
		return StandIn.post("api/article/issue", "token", s.login(tel, PW), "cate_id", "1", "content", content, "images", images, "is_open", "1")
				.getJSONObject("info_data").getString("id");
	}

	/** The member's fans as their fans screen lists them. */
	private List<String> fans(String tel) {
		OtherFansActivity f = Robolectric.buildActivity(OtherFansActivity.class,
				new Intent().putExtra("uid", uid(tel)).putExtra("title", "粉丝")).setup().get();
		StandIn.settle();
		ListView list = f.findViewById(R.id.lv_fans);
		// With no fans the adapter stays null, which counts as an empty list.
		return list.getAdapter() == null ? List.of() : names(list, R.id.tv_join_nikename);
	}

	/**
	 * Only laid-out children are read, which is why the class uses a tall screen.
	 */
	private static List<String> names(ListView list, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			l.add(text(list.getChildAt(i), id));
		}
		return l;
	}

	private static String comments(View post) {
		ViewGroup g = post.findViewById(R.id.ll_gao_ciecle);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			// Lines are joined with newlines, with none before the first.
			b.append(i == 0 ? "" : "\n").append(((TextView) g.getChildAt(i)).getText());
		}
		return b.toString();
	}

	/** The shown row of the list whose view shows the text, once it shows. */
	private static View rowShowing(ListView list, int id, String text) {
		// Each poll keeps the last matching row; await repeats until one is found.
		View[] found = new View[1];
		StandIn.await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (text.equals(text(list.getChildAt(i), id))) {
					found[0] = list.getChildAt(i);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}

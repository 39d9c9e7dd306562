/*
 * Drives the events part of the app end to end through Robolectric against the shared server
 * object `s`. It covers the events tab, the details screen, joining, comments with photos, the
 * photo viewer and an organiser's page. Each test first seeds rows straight into `s`, then opens
 * real screens and taps their views. It then checks both what the screens show and which rows `s`
 * now holds. `setUp` registers two members and logs in as `me`; events are owned by `owner` unless
 * a test passes another uid. The `tag` prefix on every subject lets a test find its own rows among
 * whatever else the lists return. Most taps first call `lastStarted()` to drain earlier intents,
 * so the check that follows sees only the screens that tap started.
 */
package com.lanvevia;

import static com.lanvevia.Screens.click;
import static com.lanvevia.Screens.givePhotos;
import static com.lanvevia.Screens.lastStarted;
import static com.lanvevia.Screens.open;
import static com.lanvevia.Screens.png;
import static com.lanvevia.Screens.popup;
import static com.lanvevia.Screens.row;
import static com.lanvevia.Screens.toast;
import static com.lanvevia.StandIn.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.o;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvevia.activity.ActivityCommentActivity;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.ActivityJoinDetails;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.activity.my.MyShouCangActivity;
import com.lanvevia.activity.my.OtherFansActivity;
import com.lanvevia.bean.json.MyActivityBean;
import com.lanvevia.activity.publish.PublishActivity;
import com.lanvevia.fargment.One;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The events tab, event details, joining, comments with photos, the photo viewer, user pages, fans. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/**
	 * One generator for the whole class, used only to make the per-test subject prefix.
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Server object that every test seeds and inspects; it is replaced before each test.
	 */
	private StandInServer s;
	/**
	 * `owner` and `me` hold user ids, `myTel` holds my phone account and `tag` holds the subject
	 * prefix for this test.
	 */
	private String owner, me, myTel, tag;

	@Before
	public void setUp() {
		s = StandIn.server();
		// The prefix is random in 0..999999, so subjects such as `tag + "登山"` differ from run to
		// run and `indexOf` finds only this test's event.
		tag = "T" + RANDOM.nextInt(1000000);
		// `member()` returns the account (a phone number), and `uid` turns it into the user id the
		// event rows refer to.
		owner = uid(member());
		myTel = member();
		me = uid(myTel);
		App app = (App) RuntimeEnvironment.getApplication();
		// Written before any screen is built, so every screen a test opens sees the flag already
		// off.
		app.getUrlSharedPreferences().edit().putBoolean("isOneHome", false).commit();
		// Logs the app in as `myTel` and adds the account and upload token beside the session; the
		// join dialog later expects this account in its phone field.
		StandIn.logIn(s.userByTel(myTel)).putString("account", myTel).putString("uptoken", "up").commit();
	}

	/**
	 * Registers a fresh phone number with the shared test password and returns the account the
	 * server hands back.
	 */
	private String member() {
		return s.register(StandIn.tel(), StandIn.PW).optString("account");
	}

	/**
	 * Inserts one event row and returns it as stored, including its server-assigned `id`. `image`
	 * is a comma-separated list of addresses, and an empty string means no photos.
	 */
	private JSONObject event(String uid, String subject, long start, String image) {
		return s.add("activity", o("uid", uid, "subject", subject, "content", subject + "的介绍", "place", "香山", "phone", "13900139000",
				"province", "北京", "city", "北京", "number", "0", "image", image, "starttime", start, "invite_type", "all"));
	}

	/**
	 * Event owned by `owner`, starting one day (86400 s) after the server's clock, with two
	 * photos.
	 */
	private JSONObject event(String subject) {
		return event(owner, subject, StandInServer.now() + 86400, "http://images.example/a,http://images.example/b");
	}

	/** Opens the screen with the intent, then lets the answers to its requests arrive. */
	private static <T extends Activity> T shown(Class<T> c, Intent i) {
		T a = open(c, i.setClass(RuntimeEnvironment.getApplication(), c));
		StandIn.settle();
		return a;
	}

	/**
	 * Builds the home screen and waits for its first fragment's adapter, which is the point where
	 * the first page of events has arrived.
	 */
	private One tab() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		One one = (One) home.getSupportFragmentManager().getFragments().get(0);
		StandIn.await(() -> one.mOneAdapter != null);
		return one;
	}

	/**
	 * Linear search of the tab's loaded events by exact subject; returns -1 when the subject is
	 * not loaded.
	 */
	private static int indexOf(One one, String subject) {
		for (int i = 0; i < one.activitys.size(); i++) if (one.activitys.get(i).subject.equals(subject)) return i;
		return -1;
	}

	@Test
	public void tabListsSearchesLikesCollectsAndShares() {
		event(tag + "登山");
		event(tag + "读书");
		One one = tab();
		assertTrue(indexOf(one, tag + "登山") >= 0 && indexOf(one, tag + "读书") >= 0);

		View header = one.getView().findViewById(R.id.et_scan);
		((EditText) header).setText(tag + "读书");
		// The search icon submits the header text. The list must shrink to exactly the matching
		// event, and the back arrow appears so the search can be left.
		assertTrue(click(one.getView(), R.id.iv_scan));
		StandIn.await(() -> one.activitys.size() == 1);
		assertEquals(tag + "读书", one.activitys.get(0).subject);
		assertEquals(View.VISIBLE, one.getView().findViewById(R.id.iv_back).getVisibility());

		ListView lv = (ListView) one.getView().findViewById(R.id.lv_one);
		// Binds row 0 directly from the adapter, so the row's buttons can be tapped without the
		// ListView laying anything out.
		View r = one.mOneAdapter.getView(0, null, lv);
		assertTrue(click(r, R.id.tv_one_dianzan_you));
		// After one like, the counter on the row reads 1.
		assertEquals("1", ((TextView) r.findViewById(R.id.tv_one_dianzan_you)).getText().toString());
		assertTrue(click(r, R.id.tv_one_shoucang_you));
		assertEquals("收藏成功", toast());
		assertTrue(one.activitys.get(0).isFavorite);
		// The second tap goes through a newly bound row, whose state now reflects `isFavorite ==
		// true`, so it removes the favourite.
		assertTrue(click(one.mOneAdapter.getView(0, null, lv), R.id.tv_one_shoucang_you));
		assertEquals("取消收藏", toast());
		assertFalse(one.activitys.get(0).isFavorite);
		lastStarted();
		assertTrue(click(r, R.id.tv_one_share_you));
		// Sharing starts no alert screen, meaning no refusal was shown.
		assertNull(lastStarted(com.lanvevia.activity.msg.hx.activity.AlertDialog.class));

		// the server keeps one like and no favourite
		String aid = one.activitys.get(0).id;
		assertEquals(1, s.rows("praise", p -> p.optString("aid").equals(aid) && p.optString("uid").equals(me)).size());
		assertTrue(s.rows("fav", f -> f.optString("aid").equals(aid)).isEmpty());

		// The icon at the right of the tab opens the message screen.
		assertTrue(click(one.getView(), R.id.iv_right));
		assertNotNull(lastStarted(MessageActivity.class));
	}

	@Test
	public void joiningFromTheListAddsMeToTheJoinedList() {
		JSONObject e = event(tag + "徒步");
		One one = tab();
		ListView lv = (ListView) one.getView().findViewById(R.id.lv_one);
		View r = one.mOneAdapter.getView(indexOf(one, tag + "徒步"), null, lv);
		assertTrue(click(r, R.id.tv_one_you_json));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The join dialog opens with my phone account already filled in.
		assertEquals(myTel, ((EditText) d.findViewById(R.id.et_activit_join_mobile)).getText().toString());
		assertTrue(click(d.getWindow().getDecorView(), R.id.tv_activity_join_ok));
		// The button label changes only once the server's answer has arrived, so the test waits
		// for that label instead of checking it right away.
		StandIn.await(() -> "已参加".equals(((TextView) r.findViewById(R.id.tv_one_you_json)).getText().toString()));

		ActivityJoinDetails joined = shown(ActivityJoinDetails.class, new Intent().putExtra("aid", e.optString("id")));
		ListView list = (ListView) joined.findViewById(R.id.lv_activity_join_list);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(s.user(me).optString("username"), ((TextView) row(list, 0).findViewById(R.id.tv_join_nikename)).getText().toString());
		assertTrue(((TextView) joined.findViewById(R.id.tv_conut)).getText().toString().contains("1"));
	}

	@Test
	public void joiningTwiceOrAfterTheDeadlineIsRefused() {
		JSONObject e = event(tag + "聚餐");
		// Opened before my apply row exists, so this screen still offers joining; the refusal must
		// therefore come from the server's answer.
		ActivityDetailsActivity stale = shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		// Type "1" rows in `apply` are the join records that the checks below count.
		s.add("apply", o("type", "1", "aid", e.optString("id"), "uid", me, "mobile", myTel));
		assertTrue(click(stale, R.id.tv_activity_details_join));
		lastStarted();
		assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_activity_join_ok));
		// The duplicate join is reported through the app's alert screen, and the server still
		// holds exactly one join record.
		assertEquals("您已报名过该活动", lastStarted(com.lanvevia.activity.msg.hx.activity.AlertDialog.class).getStringExtra("msg"));
		assertEquals(1, s.rows("apply", x -> x.optString("type").equals("1") && x.optString("aid").equals(e.optString("id"))).size());
		// The organiser's number is masked to its first seven digits: "13900139000" becomes
		// "1390013****".
		assertEquals("1390013****", ((TextView) stale.findViewById(R.id.tv_author_mobile)).getText().toString());

		// This event starts 60 s before the server's now, so it has already closed.
		JSONObject past = event(owner, tag + "过期", StandInServer.now() - 60, "");
		assertTrue(click(shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", past.optString("id"))), R.id.tv_activity_details_join));
		// This refusal is a local toast, and no join record is written for the past event.
		assertEquals("活动已截止,去看看其他活动吧", toast());
		assertTrue(s.rows("apply", x -> x.optString("type").equals("1") && x.optString("aid").equals(past.optString("id"))).isEmpty());
	}

	@Test
	public void onlyTheOwnerEditsAndOnlyWhileNobodyJoined() {
		JSONObject e = event(me, tag + "我的", StandInServer.now() + 86400, "");
		event(tag + "别人的");
		One one = tab();
		ListView lv = (ListView) one.getView().findViewById(R.id.lv_one);
		View mine = one.mOneAdapter.getView(indexOf(one, tag + "我的"), null, lv);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.rl_one_me).getVisibility());
		// The owner's row swaps the join block (`rl_one_you`) for the owner block (`rl_one_me`).
		assertEquals(View.GONE, mine.findViewById(R.id.rl_one_you).getVisibility());
		assertEquals(View.GONE, one.mOneAdapter.getView(indexOf(one, tag + "别人的"), null, lv).findViewById(R.id.rl_one_me).getVisibility());
		lastStarted();
		assertTrue(click(mine, R.id.tv_one_me_update));
		Intent edit = lastStarted(PublishActivity.class);
		// The publish screen is told to update the existing event with `aid`, not to create a new
		// one.
		assertTrue(edit.getBooleanExtra("update", false));
		assertEquals(e.optString("id"), edit.getStringExtra("aid"));
		Robolectric.buildActivity(PublishActivity.class, edit).setup();// an event without photos
		StandIn.settle();
		// After the answers arrive, the last dialog shown (the loading dialog) is no longer
		// showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Any join record at all, here one by `owner`, blocks editing.
		s.add("apply", o("type", "1", "aid", e.optString("id"), "uid", owner, "mobile", "1"));
		// `refresh("")` reloads the tab; the wait lasts until the reloaded row reports
		// `applynumber` "1".
		one.refresh("");
		StandIn.await(() -> indexOf(one, tag + "我的") >= 0 && "1".equals(one.activitys.get(indexOf(one, tag + "我的")).applynumber));
		assertTrue(click(one.mOneAdapter.getView(indexOf(one, tag + "我的"), null, lv), R.id.tv_one_me_update));
		// The refusal is a toast, and no publish screen is started.
		assertEquals("有人报名了,不可修改", toast());
		assertNull(lastStarted(PublishActivity.class));
	}

	@Test
	public void detailsShowPhotosLikeCollectAndOpenTheViewer() {
		JSONObject e = event(tag + "摄影");
		ActivityDetailsActivity d = shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		StandIn.await(() -> ((ViewPager) d.findViewById(R.id.vp_activity_top_roll_image)).getAdapter() != null);
		ViewPager vp = (ViewPager) d.findViewById(R.id.vp_activity_top_roll_image);
		// The two comma-separated addresses of the event become two pages.
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals("1390013****", ((TextView) d.findViewById(R.id.tv_author_mobile)).getText().toString());
		assertTrue(click(d, R.id.tv_activity_details_zan));
		assertEquals("已赞", ((TextView) d.findViewById(R.id.tv_activity_details_zan)).getText().toString());
		assertTrue(click(d, R.id.tv_activity_details_shoucang));
		assertEquals("已收藏", ((TextView) d.findViewById(R.id.tv_activity_details_shoucang)).getText().toString());
		assertEquals(1, s.rows("fav", f -> f.optString("aid").equals(e.optString("id")) && f.optString("uid").equals(me)).size());

		lastStarted();
		// Both photo pages exist as child views, so the second one can be clicked directly.
		assertEquals(2, vp.getChildCount());
		vp.getChildAt(1).performClick();
		Intent viewer = lastStarted(ImagePagerActivity.class);
		assertEquals("http://images.example/b-activity", viewer.getStringArrayListExtra("image_urls").get(1));
		ImagePagerActivity pager = shown(ImagePagerActivity.class, viewer);
		TextView count = (TextView) pager.findViewById(R.id.tv_show_count);
		// The counter is position + 1 over the page count: the tapped page is index 1 of 2, so it
		// reads "2/2", and after moving to index 0 it reads "1/2".
		assertEquals("2/2", count.getText().toString());
		((ViewPager) pager.findViewById(R.id.vp_circle_show_image)).setCurrentItem(0);
		assertEquals("1/2", count.getText().toString());
	}

	@Test
	public void reportCallAndShareFromTheDetails() {
		JSONObject e = event(tag + "音乐会");
		ActivityDetailsActivity d = shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		assertTrue(click(d, R.id.tv_author_mobile));
		assertEquals("先报名才能拨打", toast());
		assertTrue(click(d, R.id.iv_more));
		PopupWindow more = popup();
		assertTrue(click(more.getContentView(), R.id.tv_activity_details_share));
		assertTrue(click(more.getContentView(), R.id.tv_activity_details_report));
		// `tv_1` is the first reason in the report popup; the server row stores that reason text,
		// type "1" and my uid.
		assertTrue(click(popup().getContentView(), R.id.tv_1));
		assertEquals("举报成功", toast());
		assertEquals(1, s.rows("report", x -> x.optString("aid").equals(e.optString("id")) && x.optString("message").equals("广告骚扰")
				&& x.optString("atype").equals("1") && x.optString("uid").equals(me)).size());

		s.add("apply", o("type", "1", "aid", e.optString("id"), "uid", me, "mobile", myTel));
		// A newly opened details screen is needed so that it loads the join record added just
		// before.
		ActivityDetailsActivity joined = shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		lastStarted();
		assertTrue(click(joined, R.id.tv_author_mobile));
		// The dialer intent is read from the application's list of started activities instead of
		// through `lastStarted`.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// After joining, the full number is dialled, not the masked one.
		assertEquals("tel:13900139000", dial.getDataString());
	}

	@Test
	public void aCommentWithTwoPhotosAppearsOnTheDetails() throws Exception {
		JSONObject e = event(tag + "露营");
		String aid = e.optString("id");
		ActivityDetailsActivity notJoined = shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid));
		assertTrue(click(notJoined, R.id.tv_activity_details_shuoshuo));
		assertEquals("亲,请先参加活动", toast());

		s.add("apply", o("type", "1", "aid", aid, "uid", me, "mobile", myTel));
		ActivityCommentActivity c = comment(aid, "", 0);
		// Publishing with neither text nor photos shows this toast and leaves the comment screen
		// open.
		assertEquals("要么说点什么,要么发点什么吧", toast());
		assertFalse(c.isFinishing());
		comment(aid, "风景很好", 2);
		comment(aid, "", 1);
		List<JSONObject> replies = s.rows("reply", x -> x.optString("aid").equals(aid));
		// The refused attempt stored nothing, so only the two published comments exist as rows.
		assertEquals(2, replies.size());
		assertEquals(2, replies.get(1).optString("image").split(",").length);

		ActivityDetailsActivity after = shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid));
		ListView board = (ListView) after.findViewById(R.id.lv_message_board);
		StandIn.await(() -> board.getAdapter() != null && board.getAdapter().getCount() == 2);
		View first = row(board, 0), second = row(board, 1);
		assertEquals("风景很好", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(2, ((AdapterView<?>) first.findViewById(R.id.nsgv_comment_image)).getAdapter().getCount());
		// A comment without text hides its text view but still shows its one photo.
		assertEquals(View.GONE, second.findViewById(R.id.tv_content).getVisibility());
		assertEquals(1, ((AdapterView<?>) second.findViewById(R.id.nsgv_comment_image)).getAdapter().getCount());
	}

	/** Opens the comment screen from the details as a joined user, picks photos, types the text and publishes. */
	private ActivityCommentActivity comment(String aid, String text, int photoCount) throws Exception {
		// Drains earlier intents so that `lastStarted(ActivityCommentActivity.class)` below finds
		// the screen this tap opens.
		lastStarted();
		assertTrue(click(shown(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid)), R.id.tv_activity_details_shuoshuo));
		ActivityController<ActivityCommentActivity> cc = Robolectric.buildActivity(ActivityCommentActivity.class,
				lastStarted(ActivityCommentActivity.class)).setup();
		ActivityCommentActivity c = cc.get();
		// The first grid cell is the add-photo cell; picked photos are added beside it.
		AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.sgv_comment);
		if (photoCount > 0) {
			assertTrue(click(row(grid, 0), R.id.iv_publish_picture));
			// Tapping the add-photo cell starts the picker for a result; `givePhotos` answers that
			// request.
			Intent picker = shadowOf(c).getNextStartedActivityForResult().intent;
			String[] photos = new String[photoCount];
			for (int i = 0; i < photoCount; i++) {
				// Each photo is made with a different first argument, so no two photos come from
				// the same arguments.
				photos[i] = png(8 + i, 8).getPath();
			}
			givePhotos(c, picker, photos);
			// Pausing and resuming the screen makes it redraw the grid after the picker's result.
			cc.pause().resume();
			// The grid shows one cell per photo plus the add-photo cell: 2 photos give 3 cells.
			assertEquals(photoCount + 1, grid.getAdapter().getCount());
		}
		((EditText) c.findViewById(R.id.et_comment_content)).setText(text);
		assertTrue(click(c, R.id.tv_verify));
		// Only a publish that has text or photos finishes the screen; an empty publish stays open,
		// so waiting for it to finish would never succeed.
		if (!text.isEmpty() || photoCount > 0) StandIn.await(c::isFinishing);
		return c;
	}

	@Test
	public void theOrganisersPageFollowsAndShowsTheirFans() {
		event(tag + "登山");
		// `status` 2 and `end_time` one day ahead give the organiser one consult that the "付费 1"
		// count includes.
		s.add("consult", o("uid", owner, "subject", tag + "合同", "content", "合同", "status", 2, "suid", "", "advisory_fee", "50.00",
				"end_time", StandInServer.now() + 86400));
		s.add("say", o("uid", owner, "images", "http://images.example/c,http://images.example/d", "is_open", "1"));
		SpaceActivity space = shown(SpaceActivity.class, new Intent().putExtra("uid", owner));
		assertEquals(s.user(owner).optString("username"), ((TextView) space.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("活动 1", ((TextView) space.findViewById(R.id.tv_activity_count)).getText().toString());
		assertEquals("付费 1", ((TextView) space.findViewById(R.id.tv_consult_count)).getText().toString());
		assertEquals(View.VISIBLE, space.findViewById(R.id.riv_image2).getVisibility());
		// Two photo addresses fill the second slot and leave the third hidden.
		assertEquals(View.GONE, space.findViewById(R.id.riv_image3).getVisibility());
		// The two rows are paired by index with the subject that the list each one opens must show
		// first.
		int[] rows = { R.id.ll_activity, R.id.ll_consult };
		String[] subjects = { tag + "登山", tag + "合同" };
		for (int i = 0; i < rows.length; i++) {
			lastStarted();
			assertTrue(click(space, rows[i]));
			MyShouCangActivity items = shown(MyShouCangActivity.class, lastStarted(MyShouCangActivity.class));
			ListView list = (ListView) items.findViewById(R.id.lv_shoucang);
			StandIn.await(() -> list.getAdapter() != null);
			assertEquals(subjects[i], ((MyActivityBean) list.getAdapter().getItem(0)).subject);
		}
		assertTrue(click(space, R.id.rl_images));
		assertEquals(owner, lastStarted(GaoCircleDetailsActivity.class).getStringExtra("uid"));// their circle
		TextView follow = (TextView) space.findViewById(R.id.tv_add_fans);
		assertEquals("+ 关注", follow.getText().toString());
		follow.performClick();
		StandIn.await(() -> "已关注".equals(follow.getText().toString()));
		assertTrue(s.follows(me, owner));
		// Following also sets the screen's result extra `isFollowed`, which a caller reads when
		// this page closes.
		assertTrue(shadowOf(space).getResultIntent().getBooleanExtra("isFollowed", false));
		assertEquals("粉丝 1", ((TextView) space.findViewById(R.id.tv_fans_count)).getText().toString());

		lastStarted();
		assertTrue(click(space, R.id.ll_fens_count));
		OtherFansActivity fans = shown(OtherFansActivity.class, lastStarted(OtherFansActivity.class));
		ListView list = (ListView) fans.findViewById(R.id.lv_fans);
		StandIn.await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// The fans list shows exactly one fan, me, by username.
		assertEquals(s.user(me).optString("username"), ((TextView) row(list, 0).findViewById(R.id.tv_join_nikename)).getText().toString());

		// A second tap on the same button unfollows and sets the result extra back to false.
		follow.performClick();
		StandIn.await(() -> "+ 关注".equals(follow.getText().toString()));
		assertFalse(s.follows(me, owner));
		assertFalse(shadowOf(space).getResultIntent().getBooleanExtra("isFollowed", true));
		// On my own page the bottom bar, which holds the follow button, is hidden.
		assertEquals(View.GONE, shown(SpaceActivity.class, new Intent().putExtra("uid", me)).findViewById(R.id.ll_space_buttom).getVisibility());
	}
}

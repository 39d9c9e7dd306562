package com.lanvevia;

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
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.msg.MessageActivity;
import com.lanvevia.activity.my.OtherFansActivity;
import com.lanvevia.activity.publish.PublishActivity;
import com.lanvevia.fargment.One;
import com.photoselector.model.PhotoModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Issue 4: the events tab, event details, joining, comments with photos, the photo viewer, user pages, fans. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	private static final Random RANDOM = new Random();
	private StandInServer s;
	private String owner, me, myTel, tag;

	@Before
	public void setUp() {
		s = StandIn.server();
		tag = "T" + RANDOM.nextInt(1000000);
		owner = uid(member());
		myTel = member();
		me = uid(myTel);
		App app = (App) RuntimeEnvironment.getApplication();
		app.getUrlSharedPreferences().edit().putBoolean("isOneHome", false).commit();
		app.getSetting().edit().putString("token", s.login(myTel, "secret123")).putString("uid", me)
				.putString("account", myTel).putString("uptoken", "up").commit();
	}

	private String member() {
		return s.register(String.format("137%08d", RANDOM.nextInt(100000000)), "secret123").optString("account");
	}

	private String uid(String tel) {
		return s.userByTel(tel).optString("id");
	}

	private JSONObject event(String uid, String subject, long start, String image) {
		return s.add("activity", o("uid", uid, "subject", subject, "content", subject + "的介绍", "place", "香山", "phone", "13900139000",
				"province", "北京", "city", "北京", "number", "0", "image", image, "starttime", start, "invite_type", "all"));
	}

	private JSONObject event(String subject) {
		return event(owner, subject, StandInServer.now() + 86400, "http://images.example/a,http://images.example/b");
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
		StandIn.settle();
		return a;
	}

	/** The last screen the app started, if it is of that class (earlier ones are skipped). */
	private static Intent started(Class<?> c) {
		Intent found = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
		return found;
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	private static void click(View root, int id) {
		assertTrue(root.findViewById(id).performClick());
		StandIn.settle();
	}

	private One tab() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		One one = (One) home.getSupportFragmentManager().getFragments().get(0);
		StandIn.await(() -> one.mOneAdapter != null);
		return one;
	}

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
		click(one.getView(), R.id.iv_scan);
		StandIn.await(() -> one.activitys.size() == 1);
		assertEquals(tag + "读书", one.activitys.get(0).subject);
		assertEquals(View.VISIBLE, one.getView().findViewById(R.id.iv_back).getVisibility());

		ListView lv = (ListView) one.getView().findViewById(R.id.lv_one);
		View r = one.mOneAdapter.getView(0, null, lv);
		click(r, R.id.tv_one_dianzan_you);
		assertEquals("1", ((TextView) r.findViewById(R.id.tv_one_dianzan_you)).getText().toString());
		click(r, R.id.tv_one_shoucang_you);
		assertEquals("收藏成功", toast());
		assertTrue(one.activitys.get(0).isFavorite);
		click(one.mOneAdapter.getView(0, null, lv), R.id.tv_one_shoucang_you);
		assertEquals("取消收藏", toast());
		assertFalse(one.activitys.get(0).isFavorite);
		started(Object.class);
		click(r, R.id.tv_one_share_you);
		assertNull(started(com.lanvevia.activity.msg.hx.activity.AlertDialog.class));

		// the server keeps one like and no favourite
		String aid = one.activitys.get(0).id;
		assertEquals(1, s.rows("praise", p -> p.optString("aid").equals(aid) && p.optString("uid").equals(me)).size());
		assertTrue(s.rows("fav", f -> f.optString("aid").equals(aid)).isEmpty());

		click(one.getView(), R.id.iv_right);
		assertNotNull(started(MessageActivity.class));
	}

	@Test
	public void joiningFromTheListAddsMeToTheJoinedList() {
		JSONObject e = event(tag + "徒步");
		One one = tab();
		ListView lv = (ListView) one.getView().findViewById(R.id.lv_one);
		View r = one.mOneAdapter.getView(indexOf(one, tag + "徒步"), null, lv);
		click(r, R.id.tv_one_you_json);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(myTel, ((EditText) d.findViewById(R.id.et_activit_join_mobile)).getText().toString());
		click(d.getWindow().getDecorView(), R.id.tv_activity_join_ok);
		StandIn.await(() -> "已参加".equals(((TextView) r.findViewById(R.id.tv_one_you_json)).getText().toString()));

		ActivityJoinDetails joined = open(ActivityJoinDetails.class, new Intent().putExtra("aid", e.optString("id")));
		ListView list = (ListView) joined.findViewById(R.id.lv_activity_join_list);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(s.user(me).optString("username"), ((TextView) row(list, 0).findViewById(R.id.tv_join_nikename)).getText().toString());
		assertTrue(((TextView) joined.findViewById(R.id.tv_conut)).getText().toString().contains("1"));
	}

	@Test
	public void joiningTwiceOrAfterTheDeadlineIsRefused() {
		JSONObject e = event(tag + "聚餐");
		ActivityDetailsActivity stale = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		s.add("apply", o("type", "1", "aid", e.optString("id"), "uid", me, "mobile", myTel));
		click(stale, R.id.tv_activity_details_join);
		started(Object.class);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_activity_join_ok);
		assertEquals("您已报名过该活动", started(com.lanvevia.activity.msg.hx.activity.AlertDialog.class).getStringExtra("msg"));
		assertEquals(1, s.rows("apply", x -> x.optString("type").equals("1") && x.optString("aid").equals(e.optString("id"))).size());
		assertEquals("1390013****", ((TextView) stale.findViewById(R.id.tv_author_mobile)).getText().toString());

		JSONObject past = event(owner, tag + "过期", StandInServer.now() - 60, "");
		click(open(ActivityDetailsActivity.class, new Intent().putExtra("aid", past.optString("id"))), R.id.tv_activity_details_join);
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
		assertEquals(View.GONE, mine.findViewById(R.id.rl_one_you).getVisibility());
		assertEquals(View.GONE, one.mOneAdapter.getView(indexOf(one, tag + "别人的"), null, lv).findViewById(R.id.rl_one_me).getVisibility());
		started(Object.class);
		click(mine, R.id.tv_one_me_update);
		Intent edit = started(PublishActivity.class);
		assertTrue(edit.getBooleanExtra("update", false));
		assertEquals(e.optString("id"), edit.getStringExtra("aid"));

		s.add("apply", o("type", "1", "aid", e.optString("id"), "uid", owner, "mobile", "1"));
		one.refresh("");
		StandIn.await(() -> indexOf(one, tag + "我的") >= 0 && "1".equals(one.activitys.get(indexOf(one, tag + "我的")).applynumber));
		click(one.mOneAdapter.getView(indexOf(one, tag + "我的"), null, lv), R.id.tv_one_me_update);
		assertEquals("有人报名了,不可修改", toast());
		assertNull(started(PublishActivity.class));
	}

	@Test
	public void detailsShowPhotosLikeCollectAndOpenTheViewer() {
		JSONObject e = event(tag + "摄影");
		ActivityDetailsActivity d = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		StandIn.await(() -> ((ViewPager) d.findViewById(R.id.vp_activity_top_roll_image)).getAdapter() != null);
		ViewPager vp = (ViewPager) d.findViewById(R.id.vp_activity_top_roll_image);
		assertEquals(2, vp.getAdapter().getCount());
		assertEquals("1390013****", ((TextView) d.findViewById(R.id.tv_author_mobile)).getText().toString());
		click(d, R.id.tv_activity_details_zan);
		assertEquals("已赞", ((TextView) d.findViewById(R.id.tv_activity_details_zan)).getText().toString());
		click(d, R.id.tv_activity_details_shoucang);
		assertEquals("已收藏", ((TextView) d.findViewById(R.id.tv_activity_details_shoucang)).getText().toString());
		assertEquals(1, s.rows("fav", f -> f.optString("aid").equals(e.optString("id")) && f.optString("uid").equals(me)).size());

		started(Object.class);
		assertEquals(2, vp.getChildCount());
		vp.getChildAt(1).performClick();
		Intent viewer = started(ImagePagerActivity.class);
		assertEquals("http://images.example/b-activity", viewer.getStringArrayListExtra("image_urls").get(1));
		ImagePagerActivity pager = open(ImagePagerActivity.class, viewer);
		TextView count = (TextView) pager.findViewById(R.id.tv_show_count);
		assertEquals("2/2", count.getText().toString());
		((ViewPager) pager.findViewById(R.id.vp_circle_show_image)).setCurrentItem(0);
		assertEquals("1/2", count.getText().toString());
	}

	@Test
	public void reportCallAndShareFromTheDetails() {
		JSONObject e = event(tag + "音乐会");
		ActivityDetailsActivity d = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		click(d, R.id.tv_author_mobile);
		assertEquals("先报名才能拨打", toast());
		click(d, R.id.iv_more);
		PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(more.getContentView(), R.id.tv_activity_details_share);
		click(more.getContentView(), R.id.tv_activity_details_report);
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), R.id.tv_1);
		assertEquals("举报成功", toast());
		assertEquals(1, s.rows("report", x -> x.optString("aid").equals(e.optString("id")) && x.optString("message").equals("广告骚扰")
				&& x.optString("atype").equals("1") && x.optString("uid").equals(me)).size());

		s.add("apply", o("type", "1", "aid", e.optString("id"), "uid", me, "mobile", myTel));
		ActivityDetailsActivity joined = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", e.optString("id")));
		started(Object.class);
		click(joined, R.id.tv_author_mobile);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900139000", dial.getDataString());
	}

	@Test
	public void aCommentWithTwoPhotosAppearsOnTheDetails() throws Exception {
		JSONObject e = event(tag + "露营");
		String aid = e.optString("id");
		ActivityDetailsActivity notJoined = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid));
		click(notJoined, R.id.tv_activity_details_shuoshuo);
		assertEquals("亲,请先参加活动", toast());

		s.add("apply", o("type", "1", "aid", aid, "uid", me, "mobile", myTel));
		ActivityCommentActivity c = comment(aid, "", 0);
		assertEquals("要么说点什么,要么发点什么吧", toast());
		assertFalse(c.isFinishing());
		comment(aid, "风景很好", 2);
		comment(aid, "", 1);
		List<JSONObject> replies = s.rows("reply", x -> x.optString("aid").equals(aid));
		assertEquals(2, replies.size());
		assertEquals(2, replies.get(1).optString("image").split(",").length);

		ActivityDetailsActivity after = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid));
		ListView board = (ListView) after.findViewById(R.id.lv_message_board);
		StandIn.await(() -> board.getAdapter() != null && board.getAdapter().getCount() == 2);
		View first = row(board, 0), second = row(board, 1);
		assertEquals("风景很好", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
		assertEquals(2, ((AdapterView<?>) first.findViewById(R.id.nsgv_comment_image)).getAdapter().getCount());
		assertEquals(View.GONE, second.findViewById(R.id.tv_content).getVisibility());
		assertEquals(1, ((AdapterView<?>) second.findViewById(R.id.nsgv_comment_image)).getAdapter().getCount());
	}

	/** Opens the comment screen from the details as a joined user, picks photos, types the text and publishes. */
	private ActivityCommentActivity comment(String aid, String text, int photoCount) throws Exception {
		started(Object.class);
		click(open(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid)), R.id.tv_activity_details_shuoshuo);
		ActivityController<ActivityCommentActivity> cc = Robolectric.buildActivity(ActivityCommentActivity.class,
				started(ActivityCommentActivity.class)).setup();
		ActivityCommentActivity c = cc.get();
		AdapterView<?> grid = (AdapterView<?>) c.findViewById(R.id.sgv_comment);
		if (photoCount > 0) {
			click(row(grid, 0), R.id.iv_publish_picture);
			Intent picker = shadowOf(c).getNextStartedActivityForResult().intent;
			ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
			for (int i = 0; i < photoCount; i++) {
				File f = File.createTempFile("photo", ".png");
				try (FileOutputStream out = new FileOutputStream(f)) {
					android.graphics.Bitmap.createBitmap(8 + i, 8, android.graphics.Bitmap.Config.ARGB_8888)
							.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
				}
				photos.add(new PhotoModel(f.getPath()));
			}
			shadowOf(c).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
			cc.pause().resume();
			assertEquals(photoCount + 1, grid.getAdapter().getCount());
		}
		((EditText) c.findViewById(R.id.et_comment_content)).setText(text);
		click(c, R.id.tv_verify);
		if (!text.isEmpty() || photoCount > 0) StandIn.await(c::isFinishing);
		return c;
	}

	@Test
	public void theOrganisersPageFollowsAndShowsTheirFans() {
		SpaceActivity space = open(SpaceActivity.class, new Intent().putExtra("uid", owner));
		assertEquals(s.user(owner).optString("username"), ((TextView) space.findViewById(R.id.tv_name)).getText().toString());
		TextView follow = (TextView) space.findViewById(R.id.tv_add_fans);
		assertEquals("+ 关注", follow.getText().toString());
		follow.performClick();
		StandIn.await(() -> "已关注".equals(follow.getText().toString()));
		assertTrue(s.follows(me, owner));
		assertTrue(shadowOf(space).getResultIntent().getBooleanExtra("isFollowed", false));
		assertEquals("粉丝 1", ((TextView) space.findViewById(R.id.tv_fans_count)).getText().toString());

		started(Object.class);
		click(space, R.id.tv_fans_count);
		OtherFansActivity fans = open(OtherFansActivity.class, started(OtherFansActivity.class));
		ListView list = (ListView) fans.findViewById(R.id.lv_fans);
		StandIn.await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(s.user(me).optString("username"), ((TextView) row(list, 0).findViewById(R.id.tv_join_nikename)).getText().toString());

		follow.performClick();
		StandIn.await(() -> "+ 关注".equals(follow.getText().toString()));
		assertFalse(s.follows(me, owner));
		assertFalse(shadowOf(space).getResultIntent().getBooleanExtra("isFollowed", true));
		assertEquals(View.GONE, open(SpaceActivity.class, new Intent().putExtra("uid", me)).findViewById(R.id.ll_space_buttom).getVisibility());
	}
}

package com.lanvevia;

import static com.lanvevia.Screens.item;
import static com.lanvevia.Screens.list;
import static com.lanvevia.Screens.open;
import static com.lanvevia.Screens.started;
import static com.lanvevia.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevia.activity.WebActivity;
import com.lanvevia.activity.consult.ConsultSearchActivity;
import com.lanvevia.activity.consult.ConsultSearchResultActivity;
import com.lanvevia.activity.consult.ServiceMoreActivity;
import com.lanvevia.activity.event.SelectExpertTypeActivity;
import com.lanvevia.activity.find.ExpertActivity;
import com.lanvevia.activity.find.SearchResultActivity;
import com.lanvevia.activity.find.SearchTypeActivity;
import com.lanvevia.activity.my.server.DarenServerResultActivity;
import com.lanvevia.bean.json.AddressBook;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.FindHomeDarenBean;
import com.lanvevia.bean.json.LoveTagBean;
import com.lanvevia.widght.xList.XListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The search page, consult and service results, more services, experts, expertise categories, friend lists, expert types. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The server handle, replaced before every test; me holds the uid of the member the app is
	 * logged in as.
	 */
	private StandInServer s;
	private String me;

	/**
	 * Runs before each test; commit is called so the saved login is in place before any screen
	 * opens.
	 */
	@Before
	public void logIn() {
		s = StandIn.server();
		me = member()[0];
		StandIn.logIn(s.user(me)).commit();
	}

	/** A new member: uid, token, phone. */
	private String[] member() {
		// The phone number registers and logs in with the same password. The returned order (uid,
		// token, phone) is what the tests index as [0], [1] and [2].
		String tel = StandIn.tel();
		String uid = s.register(tel, StandIn.PW).optString("id");
		return new String[] {uid, s.login(tel, StandIn.PW), tel};
	}

	/**
	 * Adds up to six digits taken from nanoTime; for example, 987654321012 gives "押金321012". This
	 * keeps one test's word from matching content that other tests published.
	 */
	private static String unique(String word) {
		return word + (System.nanoTime() % 1000000);
	}

	/** A request as the app sends it (form fields and the token), answered info_data. */
	private Object post(String path, String token, String... kv) throws Exception {
		// The token pair goes first and the caller's key/value pairs follow, so kv must hold
		// pairs: {"fid","7"} becomes {"token",t,"fid","7"}. A status other than "1" fails the test
		// with the server's message.
		String[] form = new String[kv.length + 2];
		form[0] = "token";
		form[1] = token;
		System.arraycopy(kv, 0, form, 2, kv.length);
		JSONObject o = StandIn.post(path, form);
		assertEquals(o.optString("message"), "1", o.optString("status"));
		return o.opt("info_data");
	}

	/** Publishes a public consult as the publish screen does (article/issue, cate_id 4); answers its id. */
	private String consult(String token, String type, String content) throws Exception {
		// The end time is five days ahead (5 × 86400 seconds), formatted as a date, and is_public
		// is 1, so the consult can show in public searches.
		return ((JSONObject) post("api/article/issue", token, "cate_id", "4", "content", content, "type", type, "advisory_fee", "100",
				"end_time", StandInServer.date(StandInServer.now() + 5 * 86400, "yyyy-MM-dd"), "telephone", "13800000000", "is_public", "1",
				"province", "湖北", "city", "武汉")).optString("id");
	}

	/** Saves a service as the service editor does (serving/sdeal); answers its id. */
	private String service(String token, String ctype, String title, String content) throws Exception {
		// ctype is the service category that the type grid filters on; the cover and desc fields
		// are sent empty.
		return ((JSONObject) post("serving/sdeal", token, "title", title, "price", "300", "type", "线上", "ctype", ctype,
				"content", content, "desc", "", "cover", "")).optString("id");
	}

	/** The rows behind a list, without a pull-to-refresh view's header or an XListView's header and footer. */
	private static Adapter data(ListView lv) {
		// The cast expects the adapter to be wrapped for headers or footers. Before the screen
		// sets an adapter this returns null, and count then reports 0.
		return lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static int count(ListView lv) {
		return data(lv) == null ? 0 : data(lv).getCount();
	}

	/** The finger leaves the list at its last row and the scroll stops there. */
	private static void scrollToEnd(ListView lv) {
		// Uses the listener the list installed. With 12 rows, onScroll gets first visible 11, one
		// visible, total 12, which reports the last row; the idle state that follows is what
		// triggers the next-page load.
		AbsListView.OnScrollListener l = shadowOf(lv).getOnScrollListener();
		l.onScroll(lv, lv.getCount() - 1, 1, lv.getCount());
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Taps the grid cell with that name (a search type or a category). */
	private static void tapType(AdapterView<?> grid, int id, String name) {
		// Waits until the grid has cells, builds each cell fresh from the adapter and clicks the
		// labelled child view, not the cell itself; a missing name fails the test.
		StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (text(cell, id).equals(name)) {
				cell.findViewById(id).performClick();
				return;
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	public void keywordSearchListsOnlyConsultsWhoseTitleOrTextHaveItAndPullingUpLoadsTheNextPage() throws Exception {
		// Eleven consults should match: one with the word after the first 20 characters, and ten
		// that start with it. One near-identical consult without the word must stay out.
		String[] other = member();
		String word = unique("押金");
		List<String> mine = new ArrayList<>();
		mine.add(consult(other[1], "1", "房东说房子有损坏所以不退还我们交的" + word + "合理吗")); // past the 20-letter title
		consult(other[1], "1", "房东说房子有损坏所以不退还我们交的钱合理吗");
		for (int i = 0; i < 10; i++) mine.add(consult(other[1], "1", word + "不退怎么办第" + i + "次"));
		ConsultSearchActivity search = open(ConsultSearchActivity.class, null);
		((EditText) search.findViewById(R.id.et_search_content)).setText(word);
		// Once text is typed, the same button reads 确定 and clicking it starts the search.
		assertEquals("确定", text(search.getWindow().getDecorView(), R.id.tv_cancel));
		search.findViewById(R.id.tv_cancel).performClick();
		ConsultSearchResultActivity result = open(ConsultSearchResultActivity.class, started(ConsultSearchResultActivity.class));
		ListView lv = list(result, R.id.lv);
		// The first page holds ten rows, newest first, so row 0 is the last one published ("第9次").
		StandIn.await(() -> count(lv) == 10);
		assertEquals(word + "不退怎么办第9次", text(item(lv, 0), R.id.tv_text_voice_textbox));
		scrollToEnd(lv);
		StandIn.await(() -> count(lv) == 11);
		// A second scroll at the end must not add rows: the size stays 11 and the set of ids
		// equals the eleven published.
		scrollToEnd(lv);
		StandIn.settle();
		Set<String> shown = new HashSet<>();
		for (ConsultBean c : result.consults) shown.add(c.cid);
		assertEquals(new HashSet<>(mine), shown);
		assertEquals(11, result.consults.size());
		assertEquals(View.GONE, result.findViewById(R.id.iv_search_null).getVisibility());
	}

	@Test
	public void aTypeFromTheGridListsOnlyThatType() throws Exception {
		String[] other = member();
		// Type "3" is the 教育 consult; the type "1" lease consult must not appear in the 教育
		// results.
		String school = consult(other[1], "3", "孩子明年升学该选哪所学校比较好"), lease = consult(other[1], "1", "租房合同到期房东要涨房租怎么办");
		ConsultSearchActivity search = open(ConsultSearchActivity.class, null);
		assertEquals(View.VISIBLE, search.findViewById(R.id.rl_hot_word).getVisibility());
		tapType(search.findViewById(R.id.gv_search), R.id.tv_type, "教育");
		ConsultSearchResultActivity result = open(ConsultSearchResultActivity.class, started(ConsultSearchResultActivity.class));
		assertEquals("悬赏-教育", text(result.getWindow().getDecorView(), R.id.tv_title));
		StandIn.await(() -> !result.consults.isEmpty());
		Set<String> shown = new HashSet<>();
		for (ConsultBean c : result.consults) {
			assertEquals("3", c.type);
			shown.add(c.cid);
		}
		assertTrue(shown.contains(school));
		assertFalse(shown.contains(lease));
	}

	@Test
	public void pickerModeHandsTheChosenTypeBackToItsCaller() {
		// The removeHotWord extra puts the screen in picker mode, where a tap finishes it with the
		// type code and name instead of starting a result screen.
		ConsultSearchActivity picker = open(ConsultSearchActivity.class, new Intent().putExtra("removeHotWord", true));
		assertEquals("选择分类", ((EditText) picker.findViewById(R.id.et_search_content)).getHint().toString());
		tapType(picker.findViewById(R.id.gv_search), R.id.tv_type, "金融");
		assertEquals(View.GONE, picker.findViewById(R.id.rl_hot_word).getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("4", shadowOf(picker).getResultIntent().getStringExtra("type"));
		assertEquals("金融", shadowOf(picker).getResultIntent().getStringExtra("typeName"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void serviceResultsForAKeywordOrATypeListThoseServicesAndOpenTheirPages() throws Exception {
		String[] expert = member();
		String word = unique("审查");
		// titled has the word in its title and texted has it in its content; other shares texted's
		// ctype 3 but lacks the word, so only the type search should list it.
		String titled = service(expert[1], "1", "合同" + word, "逐条看租房合同"), texted = service(expert[1], "3", "留学规划", "申请材料" + word),
				other = service(expert[1], "3", "留学文书", "帮你写文书");
		ConsultSearchActivity search = open(ConsultSearchActivity.class, new Intent().putExtra("isPerson", true));
		((EditText) search.findViewById(R.id.et_search_content)).setText(word);
		search.findViewById(R.id.tv_cancel).performClick();
		DarenServerResultActivity result = open(DarenServerResultActivity.class, started(DarenServerResultActivity.class));
		ListView lv = list(result, R.id.lv);
		StandIn.await(() -> count(lv) == 2);
		// Expects the later-saved texted service ahead of titled.
		assertEquals(texted, ((FindHomeDarenBean) data(lv).getItem(0)).id);
		assertEquals(titled, ((FindHomeDarenBean) data(lv).getItem(1)).id);
		item(lv, 1).findViewById(R.id.iv_bg).performClick();
		// Tapping a row's image opens the service's web page, whose URL ends with its id.
		assertTrue(started(WebActivity.class).getStringExtra("webUrl").endsWith("/find/sdeal/id/" + titled));

		// Back on the same search screen, a grid type starts a service list for that ctype, and
		// every row is checked against the server record.
		tapType(search.findViewById(R.id.gv_search), R.id.tv_type, "教育");
		DarenServerResultActivity typed = open(DarenServerResultActivity.class, started(DarenServerResultActivity.class));
		assertEquals("服务-教育", text(typed.getWindow().getDecorView(), R.id.tv_title));
		ListView tl = list(typed, R.id.lv);
		StandIn.await(() -> count(tl) > 1);
		Set<String> shown = new HashSet<>();
		for (int i = 0; i < count(tl); i++) {
			String id = ((FindHomeDarenBean) data(tl).getItem(i)).id;
			assertEquals("3", s.find("serving", id).optString("ctype"));
			shown.add(id);
		}
		assertTrue(shown.contains(texted) && shown.contains(other));
	}

	@Test
	public void moreServicesPagesOnWithoutRepeatsAndOpensAServicePage() throws Exception {
		String word = unique("陪跑");
		List<String> mine = new ArrayList<>();
		String[] expert = null;
		// A new member is made at i = 0, 3, 6 and 9, so the members hold 3, 3, 3 and 2 services.
		for (int i = 0; i < 11; i++) {
			if (i % 3 == 0) expert = member(); // at most three services of a member are on
			mine.add(service(expert[1], "5", word + i, "一对一辅导"));
		}
		ServiceMoreActivity more = open(ServiceMoreActivity.class, null);
		XListView lv = more.findViewById(R.id.lv);
		StandIn.await(() -> count(lv) == 10);
		// Newest first: row 0 is the eleventh service, word + "10".
		assertEquals(word + "10", text(item(lv, 0), R.id.tv_title));
		// The adapter's last position is the XListView footer, whose first child is the load-more
		// label; clicking it asks for the next page.
		ViewGroup footer = (ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		assertEquals("加载更多", ((TextView) footer.getChildAt(0)).getText().toString());
		footer.getChildAt(0).performClick();
		StandIn.await(() -> count(lv) > 10);
		Set<String> shown = new HashSet<>();
		// Set.add returns false for an id already seen, so any repeated row fails here.
		for (int i = 0; i < count(lv); i++) assertTrue(shown.add(((FindHomeDarenBean) data(lv).getItem(i)).id));
		assertTrue(shown.containsAll(mine));
		item(lv, 0).findViewById(R.id.iv_bg).performClick();
		assertTrue(started(WebActivity.class).getStringExtra("webUrl").endsWith("/find/sdeal/id/" + mine.get(10)));
		// tv_register opens the search screen in service mode (isPerson true).
		more.findViewById(R.id.tv_register).performClick();
		assertTrue(started(ConsultSearchActivity.class).getBooleanExtra("isPerson", false));
	}

	@Test
	public void followingARecommendedExpertShowsItFollowedAndTheRowOpensTheirPage() throws Exception {
		String[] expert = member();
		// The new member's service makes them the expert expected in the first recommended row.
		service(expert[1], "2", "线上问诊", "常见病咨询");
		ExpertActivity experts = open(ExpertActivity.class, null);
		ListView lv = list(experts, R.id.lv_expert);
		StandIn.await(() -> count(lv) > 0);
		assertEquals(expert[0], ((AddressBook) data(lv).getItem(0)).uid);
		View row = item(lv, 0);
		ImageView follow = row.findViewById(R.id.iv_expert_attention);
		follow.performClick();
		// Waits for the follow to reach the server, then settles so the row's icon update is
		// applied before the drawable resource is checked; the second tap undoes it.
		StandIn.await(() -> s.follows(me, expert[0]));
		StandIn.settle();
		assertEquals(R.drawable.attention_y, shadowOf(follow.getDrawable()).getCreatedFromResId());
		follow.performClick();
		StandIn.await(() -> !s.follows(me, expert[0]));
		StandIn.settle();
		assertEquals(R.drawable.attention_n, shadowOf(follow.getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.iv_expert_bg).performClick();
		assertEquals(expert[0], shadowOf(experts).getNextStartedActivity().getStringExtra("uid"));
	}

	@Test
	public void anExpertiseCategoryListsItsPeopleToFollow() throws Exception {
		String[] teacher = member();
		// Sets the teacher's apid to 3, the value that every person listed under 教育 must carry.
		post("member/updateUinfo", teacher[1], "aid", "31", "apid", "3", "adept", "升学规划");
		SearchTypeActivity types = open(SearchTypeActivity.class, null);
		AdapterView<?> grid = types.findViewById(R.id.gv_love);
		tapType(grid, R.id.cb, "教育");
		// Idling the main looper lays out the grid so that its child count can be compared.
		shadowOf(types.getMainLooper()).idle();
		assertEquals(grid.getAdapter().getCount(), grid.getChildCount());// every category is on the screen
		// The category is started for a result; tapping 教育 must pass type 4.
		Intent next = shadowOf(types).getNextStartedActivityForResult().intent;
		assertEquals(4, next.getIntExtra("type", 0));
		SearchResultActivity people = open(SearchResultActivity.class, next);
		assertEquals("新朋友  - 教育", text(people.getWindow().getDecorView(), R.id.tv_title));
		ListView lv = list(people, R.id.lv_list_friends);
		StandIn.await(() -> count(lv) > 0);
		int at = -1;
		for (int i = 0; i < count(lv); i++) {
			String id = ((AddressBook) data(lv).getItem(i)).id;
			assertTrue(StandInServer.in(s.user(id).optString("apid"), "3"));
			if (id.equals(teacher[0])) at = i;
		}
		// Follows the teacher from their own row, wherever it falls in the list.
		item(lv, at).findViewById(R.id.cb_attention).performClick();
		StandIn.await(() -> s.follows(me, teacher[0]));
		// Back finishes the screen with the recommendsall list, whose first entry is the member
		// just followed.
		people.findViewById(R.id.iv_back).performClick();
		assertEquals(teacher[0], ((List<AddressBook>) shadowOf(people).getResultIntent().getSerializableExtra("recommendsall")).get(0).id);
	}

	@Test
	public void circleAndNearbyListsShowTheirPeopleNearbyByDistanceFromThePositionSent() throws Exception {
		String[] friend = member();
		// Type 1 with the friend's phone as uname must find exactly that friend.
		SearchResultActivity circle = open(SearchResultActivity.class, new Intent().putExtra("type", 1).putExtra("uname", friend[2]));
		ListView cl = list(circle, R.id.lv_list_friends);
		StandIn.await(() -> count(cl) == 1);
		assertEquals(friend[0], ((AddressBook) data(cl).getItem(0)).id);
		item(cl, 0).findViewById(R.id.cb_attention).performClick();
		StandIn.await(() -> s.follows(me, friend[0]));

		// Three members post positions on the same longitude, and the device position comes from
		// the app settings at -45.0, 170.0. A latitude gap of 0.001° is about 111 m, 0.05° about
		// 5.6 km and 0.30° about 33.4 km, so the expected order is near, middle, far.
		String[] far = member(), near = member(), middle = member();
		post("Member/nearbyUser", far[1], "lat", "-45.30", "lng", "170.0");
		post("Member/nearbyUser", near[1], "lat", "-45.001", "lng", "170.0");
		post("Member/nearbyUser", middle[1], "lat", "-45.05", "lng", "170.0");
		App.getInstance().getSetting().edit().putString("lat", "-45.0").putString("lng", "170.0").commit();
		SearchResultActivity nearby = open(SearchResultActivity.class, new Intent().putExtra("type", 2));
		assertEquals("附近的人", text(nearby.getWindow().getDecorView(), R.id.tv_title));
		ListView nl = list(nearby, R.id.lv_list_friends);
		StandIn.await(() -> count(nl) >= 3);
		for (int i = 0; i < 3; i++) assertEquals(new String[] {near[0], middle[0], far[0]}[i], ((AddressBook) data(nl).getItem(i)).id);
		// The near row shows metres ("111m") and the far row kilometres with one decimal
		// ("33.4km").
		assertEquals("111m", text(item(nl, 0), R.id.tv_samenum));
		assertEquals("33.4km", text(item(nl, 2), R.id.tv_samenum));
	}

	@Test
	public void contactsListShowsFriendsAndInvitesThePhoneContactsNotYetFriends() throws Exception {
		String[] friend = member();
		// The logged-in member follows the friend using the token the app saved, so the friend
		// shows in the friends list.
		post("Group/addFollower", App.getInstance().getSetting().getString("token", ""), "fid", friend[0]);
		// Contact 0 is not a member; contact 1 carries the friend's phone, so only 老同学 should be
		// offered an invite. The fake is registered under the contacts authority the app queries.
		Screens.Contacts.rows = new String[][] {{"0", "老同学", "+86 139-0000-1234"}, {"1", "朋友", friend[2]}};
		Robolectric.setupContentProvider(Screens.Contacts.class, ContactsContract.AUTHORITY);
		SearchResultActivity contacts = open(SearchResultActivity.class, new Intent().putExtra("type", 3));
		assertEquals("通讯录好友", text(contacts.getWindow().getDecorView(), R.id.tv_title));
		ListView invite = contacts.findViewById(R.id.lv_phonefriends);
		StandIn.await(() -> invite.getAdapter() != null);
		ListView friends = contacts.findViewById(R.id.lv_list_friends);
		// This screen's lists are read through their adapters directly, without unwrapping
		// headers.
		assertEquals(1, friends.getAdapter().getCount());
		assertEquals(friend[0], ((AddressBook) friends.getAdapter().getItem(0)).id);
		assertEquals("1 位好友可邀请", text(contacts.getWindow().getDecorView(), R.id.tv_phonefriens));
		assertEquals(1, invite.getAdapter().getCount());
		View row = invite.getAdapter().getView(0, null, invite);
		assertEquals("老同学", text(row, R.id.tv_name));
		row.findViewById(R.id.tv_invinte).performClick();
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The invite SMS goes to the number without its +86 prefix, spaces or dashes: "+86
		// 139-0000-1234" becomes 13900001234.
		assertEquals("smsto:13900001234", sms.getDataString());
	}

	@Test
	public void anExpertTypeIsHandedBackToTheCaller() {
		SelectExpertTypeActivity types = open(SelectExpertTypeActivity.class, null);
		assertEquals("查找达人", text(types.getWindow().getDecorView(), R.id.tv_title));
		tapType(types.findViewById(R.id.gv_expert), R.id.cb, "金融");
		assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());
		// The chosen type comes back as a LoveTagBean carrying id "4" and the name 金融.
		LoveTagBean expert = (LoveTagBean) shadowOf(types).getResultIntent().getSerializableExtra("expert");
		assertEquals("4", expert.id);
		assertEquals("金融", expert.name);
	}

	@Test
	public void aSearchWithNoMatchShowsTheEmptyState() {
		// A unique word that nothing contains; each result screen must show its own empty-state
		// view, and the people screen's message repeats the word.
		String word = unique("火星移民");
		ConsultSearchResultActivity consults = open(ConsultSearchResultActivity.class, new Intent().putExtra("search", word));
		StandIn.await(() -> consults.findViewById(R.id.iv_search_null).getVisibility() == View.VISIBLE);
		assertEquals(0, count(list(consults, R.id.lv)));
		DarenServerResultActivity services = open(DarenServerResultActivity.class, new Intent().putExtra("search", word));
		StandIn.await(() -> services.findViewById(R.id.iv_search_null).getVisibility() == View.VISIBLE);
		SearchResultActivity people = open(SearchResultActivity.class, new Intent().putExtra("type", 1).putExtra("uname", word));
		StandIn.await(() -> people.findViewById(R.id.rl_searchpeople_none).getVisibility() == View.VISIBLE);
		assertEquals("没有搜索到关于" + word + "的好友", text(people.getWindow().getDecorView(), R.id.tv_nonemes));
	}
}

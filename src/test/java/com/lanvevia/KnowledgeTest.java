/*
 * Covers knowledge articles, campaigns, featured people and `WebActivity` through Robolectric
 * against the server object `s`. Each test logs in a freshly made member, seeds rows such as
 * `intell` or `fav` into `s`, then builds the screens and checks both their views and the rows
 * left in `s`. Web pages are not rendered. `loaded` reads the address the WebView last loaded, and
 * `link` hands an address to the screen's WebViewClient, which is how the in-app routes are
 * exercised. Helpers from `Screens` read list rows, answer pickers and dialogs, and return started
 * intents.
 */
package com.lanvevia;

import static com.lanvevia.Screens.answer;
import static com.lanvevia.Screens.awaitRows;
import static com.lanvevia.Screens.awaitStarted;
import static com.lanvevia.Screens.givePhotos;
import static com.lanvevia.Screens.list;
import static com.lanvevia.Screens.png;
import static com.lanvevia.Screens.prefs;
import static com.lanvevia.Screens.rows;
import static com.lanvevia.Screens.started;
import static com.lanvevia.StandIn.logIn;
import static com.lanvevia.StandIn.member;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.o;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.LoginActivity;
import com.lanvevia.activity.SpaceActivity;
import com.lanvevia.activity.WebActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.consult.ConsultPayActivity;
import com.lanvevia.activity.consult.MyConsultDetailsActivity;
import com.lanvevia.activity.event.JoinExpertActivity;
import com.lanvevia.activity.find.ActiveActivity;
import com.lanvevia.activity.find.IntellActivity;
import com.lanvevia.activity.find.IntellDetailsActivity;
import com.lanvevia.activity.find.SpecialDetailsActivity;
import com.lanvevia.activity.find.SuperGirlActivity;
import com.lanvevia.activity.image.ImagePagerActivity;
import com.lanvevia.activity.my.MyIntellActivity;
import com.lanvevia.activity.my.MyMoneyActivity;
import com.lanvevia.activity.publish.PublishConsult2Activity;
import com.lanvevia.activity.publish.PublishIntellActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.IntellBean;
import com.lanvevia.fargment.Two;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Knowledge articles, campaigns, featured people and the web container. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {
	/**
	 * Obtained when each test instance is created, so each test works with the server
	 * `StandIn.server()` returns at that moment.
	 */
	private final StandInServer s = StandIn.server();

	/**
	 * Inserts an article by `owner` with `status` "0" and no images or cover, and returns the
	 * stored row with its `id`.
	 */
	private JSONObject article(JSONObject owner, String subject) {
		return s.add("intell", o("uid", owner.optString("id"), "subject", subject, "content", subject + "的内容", "summary", subject + "的内容",
				"images", "", "cover", "", "viewnum", 0, "is_access", "0", "status", "0", "reason", "", "cate_id", ""));
	}

	/**
	 * Returns null until the screen's WebView has loaded something.
	 */
	private static String loaded(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.wView)).getLastLoadedUrl();
	}

	/** Hands an address to the screen's WebViewClient as a tapped link would. */
	private static boolean link(Activity a, String url) {
		// Returns true when the client handles the address itself and false when it lets the
		// WebView load it.
		WebView w = a.findViewById(R.id.wView);
		return w.getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	@Test
	public void writeAnArticleWithAnImage() throws Exception {
		JSONObject me = member("作者");
		logIn(me).commit();
		MyIntellActivity my = Robolectric.buildActivity(MyIntellActivity.class).setup().get();
		my.findViewById(R.id.tv_register).performClick();
		Intent publish = started();
		PublishIntellActivity p = Robolectric.buildActivity(PublishIntellActivity.class, publish).setup().get();
		((EditText) p.findViewById(R.id.et_intell_title)).setText("如何种番茄");
		p.findViewById(R.id.tv_register).performClick();
		assertEquals("请输入您想要发布的知识", ShadowToast.getTextOfLatestToast());
		GridView grid = p.findViewById(R.id.gv_photos);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_intell_photos).performClick();
		givePhotos(p, started(), png(8, 8).getPath());
		p.findViewById(R.id.tv_register).performClick();
		StandIn.await(p::isFinishing);
		// The newest `intell` row is the last one in the table.
		JSONObject row = s.table("intell").get(s.table("intell").size() - 1);
		assertEquals("如何种番茄", row.optString("subject"));
		assertEquals(me.optString("id"), row.optString("uid"));
		// The uploaded image is stored as the image host followed by a 40-digit lowercase hex
		// name.
		assertTrue(row.optString("images"), row.optString("images").matches("http://images.example/[0-9a-f]{40}"));
		started(WebActivity.class);
		// Ending the publish screen with a cancelled result still makes my list reload and show
		// the new title.
		shadowOf(my).receiveResult(publish, Activity.RESULT_CANCELED, null);
		awaitRows(list(my, R.id.lv_intell), R.id.tv_title, "如何种番茄");
	}

	@Test
	public void knowledgeHomeListsArticlesAndAuthorsAndSearchNarrows() {
		logIn(member("读者")).commit();
		JSONObject a = member("番茄专家"), b = member("养猫达人");
		JSONObject berry = article(a, "蓝莓怎么种");
		article(b, "猫咪不吃饭");
		IntellActivity home = Robolectric.buildActivity(IntellActivity.class).setup().get();
		ListView lv = list(home, R.id.lv_intell_detail);
		// The later article, by `b`, is listed above the earlier one.
		StandIn.await(() -> rows(lv, R.id.tv_problem).indexOf("蓝莓怎么种") == 1 && rows(lv, R.id.tv_problem).indexOf("猫咪不吃饭") == 0);
		StandIn.await(() -> lv.getHeaderViewsCount() == 2);
		LinearLayout authors = home.findViewById(R.id.ll_special_header);
		assertTrue(authors.getChildCount() >= 2);
		// List positions count the two headers first, so position 3 is article row 1, which is the
		// blueberry article.
		shadowOf(lv).performItemClick(3);
		Intent open = started(IntellDetailsActivity.class);
		assertTrue(open.getStringExtra("webUrl").endsWith("&id=" + berry.optString("id")));
		shadowOf(lv).performItemClick(1);// the authors' row opens no article
		assertNull(started());
		home.findViewById(R.id.rl_scan).performClick();
		// The search screen hands its query back as the `search` extra, with an empty `type`.
		shadowOf(home).receiveResult(started(), Activity.RESULT_OK, new Intent().putExtra("search", "蓝莓").putExtra("type", ""));
		awaitRows(lv, R.id.tv_problem, "蓝莓怎么种");
		home.findViewById(R.id.tv_publish_intell).performClick();
		started(MyIntellActivity.class);
		RuntimeEnvironment.getApplication().getSharedPreferences("lanvevia", 0).edit().remove("token").commit();
		home.findViewById(R.id.tv_publish_intell).performClick();
		// Without a token, the screen the publish tap starts returns RESULT_OK, and that result
		// leads to the login screen.
		shadowOf(home).receiveResult(started(), Activity.RESULT_OK, null);
		started(LoginActivity.class);
	}

	@Test
	public void aUsersKnowledgeShowsOnlyTheirArticles() {
		logIn(member("读者")).commit();
		JSONObject a = member("老农");
		article(a, "施肥的时机");
		article(member("别人"), "不该出现");
		IntellActivity his = Robolectric.buildActivity(IntellActivity.class,
				new Intent().putExtra("uid", a.optString("id")).putExtra("username", "老农")).setup().get();
		awaitRows(list(his, R.id.lv_intell_detail), R.id.tv_problem, "施肥的时机");
		assertEquals("老农的知识", ((TextView) his.findViewById(R.id.tv_title1)).getText().toString());
		assertEquals(View.GONE, his.findViewById(R.id.rl_scan).getVisibility());
	}

	@Test
	public void authorsColumnShowsHeaderAndArticles() {
		logIn(member("读者")).commit();
		// `set` stores a profession on the member, which the column header shows as its summary.
		JSONObject a = StandInServer.set(member("园艺师"), "profession", "农艺师");
		JSONObject x = article(a, "月季修剪");
		IntellBean author = new IntellBean();
		author.uid = a.optString("id");
		author.username = "园艺师";
		SpecialDetailsActivity col = Robolectric.buildActivity(SpecialDetailsActivity.class, new Intent().putExtra("author", author)).setup().get();
		ListView lv = col.findViewById(R.id.lv_special);
		awaitRows(lv, R.id.tv_problem, "月季修剪");
		assertEquals("园艺师的专栏", ((TextView) col.findViewById(R.id.tv_title)).getText().toString());
		// `tv_summary` is in the list's header, so finding it through the ListView reads the
		// profession.
		assertEquals("农艺师", ((TextView) lv.findViewById(R.id.tv_summary)).getText().toString());
		// Position 0 is the header, so position 1 is the first article.
		shadowOf(lv).performItemClick(1);
		assertEquals(x.optString("id"), ((IntellBean) started().getSerializableExtra("intellBean")).id);
	}

	@Test
	public void articlePageOpensByLinkAndLeadsToAuthorEditAndTip() {
		JSONObject me = member("作者");
		logIn(me).commit();
		JSONObject x = article(me, "番茄的病害");
		// The address resolves to `IntellDetailsActivity` through the app's declared intent
		// filters.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("intelldetails://myapp.example?id=" + x.optString("id")));
		assertEquals(IntellDetailsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(view, 0).get(0).activityInfo.name);
		IntellDetailsActivity page = Robolectric.buildActivity(IntellDetailsActivity.class, view).setup().get();
		StandIn.await(() -> loaded(page) != null);
		assertTrue(loaded(page).endsWith("/boutique/view?token=" + prefs("token") + "&id=" + x.optString("id")));
		assertTrue(link(page, "lanvevia://space?uid=" + me.optString("id")));
		assertEquals(me.optString("id"), started().getStringExtra("uid"));
		link(page, "lanvevia://intellUpdate?id=" + x.optString("id"));
		Intent edit = started(PublishIntellActivity.class);
		assertEquals(x.optString("id"), edit.getStringExtra("id"));
		link(page, "lanvevia://donation?id=" + x.optString("id") + "&type=reward");
		Dialog tip = ShadowDialog.getLatestDialog();
		((EditText) tip.findViewById(R.id.et_consult_join_mobile)).setText("6.6");
		tip.findViewById(R.id.tv_consult_join_ok).performClick();
		ConsultBean order = (ConsultBean) awaitStarted().getSerializableExtra("consultBean");
		assertEquals("6.60", order.advisory_fee);
		JSONObject stored = s.find("order", order.oid);
		// The order row ties the article id to the "reward" order type with status "0".
		assertEquals(x.optString("id") + "/reward/0", stored.optString("cid") + "/" + stored.optString("ordertype") + "/" + stored.optString("status"));
	}

	@Test
	public void myArticlesSubmitDeleteAndCollected() {
		JSONObject me = member("我");
		logIn(me).commit();
		JSONObject other = member("别人");
		JSONObject mine = article(me, "我的心得");
		JSONObject kept = article(other, "收藏的好文");
		// A `fav` row of type "3" marks the other user's article as collected by me.
		s.add("fav", o("type", "3", "aid", kept.optString("id"), "uid", me.optString("id")));
		MyIntellActivity my = Robolectric.buildActivity(MyIntellActivity.class).setup().get();
		ListView lv = list(my, R.id.lv_intell);
		awaitRows(lv, R.id.tv_title, "我的心得");
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv_cast).performClick();
		// The cast button sets my article's `status` to "1" on the server.
		StandIn.await(() -> "1".equals(mine.optString("status")));
		longPress(lv, 1);
		answer(Dialog.BUTTON_POSITIVE);
		StandIn.await(() -> s.find("intell", mine.optString("id")) == null);
		// With no titles given, `awaitRows` waits for the list to hold no title rows.
		awaitRows(lv, R.id.tv_title);
		my.findViewById(R.id.rb_my_intell_shoucang).performClick();
		awaitRows(lv, R.id.tv_title, "收藏的好文");
		// On the favourites tab the long-press listener returns false and shows no delete prompt.
		assertFalse(longPress(lv, 1));
	}

	/**
	 * Calls the list's long-press listener directly with a newly bound row view, and returns
	 * whether the listener handled it.
	 */
	private static boolean longPress(ListView lv, int position) {
		return lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(position, null, lv), position, 0);
	}

	@Test
	public void editingAnArticleNeedsAChange() {
		JSONObject me = member("作者");
		logIn(me).commit();
		JSONObject mine = article(me, "旧标题");
		PublishIntellActivity p = Robolectric.buildActivity(PublishIntellActivity.class, new Intent().putExtra("id", mine.optString("id"))).setup().get();
		EditText title = p.findViewById(R.id.et_intell_title);
		StandIn.await(() -> "旧标题".equals(title.getText().toString()));
		p.findViewById(R.id.tv_register).performClick();
		assertEquals("您没有任何修改", ShadowToast.getTextOfLatestToast());
		title.setText("新标题");
		p.findViewById(R.id.tv_register).performClick();
		StandIn.await(p::isFinishing);
		// This check reads the object that `add` returned, so it depends on that object being the
		// stored row that the update changes.
		assertEquals("新标题", mine.optString("subject"));
		started(WebActivity.class);
	}

	@Test
	public void campaignListOpensACampaignInTheWebContainer() {
		logIn(member("我")).commit();
		ActiveActivity list = Robolectric.buildActivity(ActiveActivity.class).setup().get();
		ListView lv = list(list, R.id.lv_active);
		awaitRows(lv, R.id.tv_time, "长期有效", "长期有效");
		shadowOf(lv).performItemClick(1);
		Intent open = started(WebActivity.class);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
		// Campaign 1 is shown at its view address with `is_view/true` appended.
		assertEquals("http://www.app.example/doings/view/id/1/is_view/true", loaded(web));
		link(web, "myapp://bonusShare");
		assertTrue(web.isFinishing());
	}

	@Test
	public void featuredPeopleFollowSearchAndOpen() {
		JSONObject me = member("我");
		logIn(me).commit();
		JSONObject her = StandInServer.set(member("小美"), "gender", "0");
		StandInServer.set(member("小丽"), "gender", "0");
		SuperGirlActivity a = Robolectric.buildActivity(SuperGirlActivity.class, new Intent().putExtra("title", "%E5%A5%B3%E7%A5%9E")
				.putExtra("sign", "goddess").putExtra("url", "http%3A%2F%2Fwww.app.example%2Fgoddess")).setup().get();
		assertEquals("女神", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		ListView lv = list(a, R.id.lv_super_girl);
		((EditText) lv.findViewById(R.id.et_scan)).setText("小美");
		lv.findViewById(R.id.iv_scan).performClick();
		awaitRows(lv, R.id.tv_username, "小美");
		// Position 2 is the first person's row, after the list's header rows.
		TextView follow = lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_attention);
		follow.performClick();
		StandIn.await(() -> s.follows(me.optString("id"), her.optString("id")));
		awaitRows(lv, R.id.tv_attention, "已关注");
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_attention).performClick();
		StandIn.await(() -> !s.follows(me.optString("id"), her.optString("id")));
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_invite).performClick();
		// The invite address is the decoded `url` followed by `/uid/<id>/yet/1`.
		assertEquals("http://www.app.example/goddess/uid/" + her.optString("id") + "/yet/1", started().getStringExtra("webUrl"));
		shadowOf(lv).performItemClick(2);
		assertEquals(her.optString("id"), started().getStringExtra("uid"));
	}

	@Test
	public void webContainerLoadsPagesAndItsBridgeOpensPhotos() throws Exception {
		logIn(member("我")).commit();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://myapp.example?loadUrl=http%3A%2F%2Fwww.app.example%2Fbonus%2F3"));
		assertEquals(WebActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(link, 0).get(0).activityInfo.name);
		WebActivity web = Robolectric.buildActivity(WebActivity.class, link).setup().get();
		assertEquals("http://www.app.example/bonus/3/token/" + prefs("token") + "/is_view/true", loaded(web));
		// The bridge object registered on the WebView under this name is the activity itself.
		WebActivity bridge = (WebActivity) shadowOf((WebView) web.findViewById(R.id.wView)).getJavascriptInterface("gph_oppo_js");
		bridge.imageBrower(1, "http://localhost/sdcard/a.jpg,http://images.example/b");
		Intent viewer = started(ImagePagerActivity.class);
		assertEquals(Arrays.asList("file:///sdcard/a.jpg", "http://images.example/b"), viewer.getStringArrayListExtra("image_urls"));
		assertEquals(1, viewer.getIntExtra("image_index", 0));
		// `publishConsult` returns "1" and passes the JSON text unchanged as the `server` extra.
		assertEquals("1", bridge.publishConsult("{\"sid\":\"4\"}"));
		assertEquals("{\"sid\":\"4\"}", started().getStringExtra("server"));
		bridge.selectPic("2");
		Intent pick = started();
		assertEquals(2, pick.getIntExtra("IMAGE_MAX", 0));
		givePhotos(web, pick, png(8, 8).getPath());
		// The picked picture is returned by loading a `selectPicResult` call into the page; the
		// check accepts either of two prefixes for its encoded form.
		StandIn.await(() -> loaded(web).startsWith("javascript:selectPicResult('iVBOR") || loaded(web).startsWith("javascript:selectPicResult('/9j/"));
	}

	@Test
	public void webContainerRoutesInAppAddresses() {
		JSONObject me = member("我");
		logIn(me).commit();
		JSONObject x = article(member("作者"), "文章");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("webUrl", "http://www.app.example/")).setup().get();
		// Each row holds an address, the screen it must start, and an extra with its expected
		// value; a null extra means only the screen is checked.
		Object[][] routes = {
				{"myapp://space?uid=8", SpaceActivity.class, "uid", "8"},
				{"myapp://intellUpdate?id=3", PublishIntellActivity.class, "id", "3"},
				{"myapp://summoned", JoinExpertActivity.class, null, null},
				{"myapp://goddess", PublishConsult2Activity.class, "event", "event"},
				{"myapp://goddessList?title=t&sign=s&url=u", SuperGirlActivity.class, "sign", "s"},
				{"myapp://enterMoney", MyMoneyActivity.class, null, null},
				{"rong://myapp.example", HomeActivity.class, null, null},
				{"intelllist://myapp.example", IntellActivity.class, null, null},
				{"consult://myapp.example?cid=7&isMe=0", ConsultDetailsActivity.class, "cid", "7"},
				{"consult://myapp.example?cid=7&isMe=1", MyConsultDetailsActivity.class, "cid", "7"}};
		for (Object[] r : routes) {
			assertTrue(link(web, (String) r[0]));
			Intent i = started((Class<?>) r[1]);
			if (r[2] != null) assertEquals(r[3], i.getStringExtra((String) r[2]));
		}
		// The home screen must exist before `startmyapp` can switch tabs, and the wait lasts until
		// tab two's bottom layouts are built.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		StandIn.await(() -> Two.instance.mButtomLayouts != null);
		assertTrue(link(web, "startmyapp://myapp.example?event=two"));
		assertTrue(((RadioButton) home.findViewById(R.id.rb_two)).isChecked());
		// `event=two` checks the `rb_two` tab and selects the second consult type.
		StandIn.await(() -> Two.instance.mButtomLayouts.get(1).mConsultType.isSelect);
		link(web, "myapp://message?uid=8&username=%E5%B0%8F%E7%BE%8E");
		// The chat link carries the uid as `targetId` and the still-encoded username as `title`.
		assertEquals("rong://com.lanvevia/conversation/private?targetId=8&title=%E5%B0%8F%E7%BE%8E", started().getDataString());
		link(web, "intelldetails://myapp.example?id=" + x.optString("id"));
		// The article screen gets the bean only after the article is fetched by id, so the test
		// waits for the screen to start.
		assertEquals("文章", ((IntellBean) awaitStarted().getSerializableExtra("intellBean")).subject);
		link(web, "myapp://grab?id=" + x.optString("id") + "&type=grab&money=9.9&status=1");
		StandIn.await(() -> shadowOf(web).peekNextStartedActivity() != null);
		// A grab with `status` 1 goes on to payment, while `status` 0 below only shows a dialog.
		started(ConsultPayActivity.class);
		link(web, "myapp://grab?id=1&type=grab&money=9.9&status=0");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		link(web, "http://www.app.example/portal/page/zzs");
		// A plain http address is loaded in the same WebView instead of being routed to a screen.
		assertEquals("http://www.app.example/portal/page/zzs", loaded(web));
		RuntimeEnvironment.getApplication().getSharedPreferences("lanvevia", 0).edit().remove("token").commit();
		link(web, "myapp://space?uid=8");
		// Once the token is removed, the space link is answered with a prompt asking whether the
		// user has an account, not with the space screen.
		assertEquals("您有帐号吗？", started().getStringExtra("msg"));
	}
}

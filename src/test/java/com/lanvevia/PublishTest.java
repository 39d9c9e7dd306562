/*
 * Robolectric tests for publishing: events with photos, places and times, paid consults in two
 * steps, circle posts, picking invitees, search by profession and area, the terms page, and the
 * form checks that refuse bad input. The @Before step registers a member and stores a session, so
 * every test acts as that member, whose id is in me. Picker screens are built from the intent that
 * their caller started for a result, and returnTo feeds their answer back to the caller. Each test
 * ends by reading the server's tables through await(), or by checking toasts and the intents that
 * were started next. The app.location system property fixes the device position for some tests and
 * is cleared after each one.
 */
package com.lanvevia;

import static com.lanvevia.Screens.answer;
import static com.lanvevia.Screens.pickPhotos;
import static com.lanvevia.Screens.popup;
import static com.lanvevia.Screens.returnTo;
import static com.lanvevia.Screens.row;
import static com.lanvevia.Screens.text;
import static com.lanvevia.Screens.type;
import static com.lanvevia.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bellara.cascade.activity.SelectLocationTwoActivity;
import com.lanvevia.activity.ActivityDetailsActivity;
import com.lanvevia.activity.HomeActivity;
import com.lanvevia.activity.SelectLocationActivity;
import com.lanvevia.activity.TiaoLiActivity;
import com.lanvevia.activity.consult.ConsultDetailsActivity;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.activity.publish.PublishActivity;
import com.lanvevia.activity.publish.PublishConsult2Activity;
import com.lanvevia.activity.publish.PublishConsultActivity;
import com.lanvevia.activity.publish.PublishSayActivity;
import com.lanvevia.activity.publish.SearchConsultPersonActivity;
import com.lanvevia.activity.publish.SelectActivityPublishActivity;
import com.lanvevia.activity.publish.SelectConsultPersonActivity;
import com.lanvevia.activity.publish.SelectJoinPersonActivity;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.bean.json.GaoCircleBean;
import com.lanvevia.fargment.One;
import com.lanvevia.fargment.Two;
import com.qiniu.android.storage.UploadManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Publishing: events, paid consults, circle posts, invitees, places and terms. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	/**
	 * Fresh for each test: the server, the application used for file paths, and the signed-in
	 * member's id.
	 */
	private StandInServer s;
	private App app;
	private String me;

	@Before
	public void signIn() {
		s = StandIn.server();
		app = (App) RuntimeEnvironment.getApplication();
		// Registers a new phone number and signs it in, so each test starts with a member who has
		// no rows yet.
		me = signIn(member());
	}

	@After
	public void noPlace() {
		// Two tests set a fixed location; clearing it keeps that value from reaching later tests.
		System.clearProperty("app.location");
	}

	private String member() {
		return s.register(StandIn.tel(), StandIn.PW).optString("account");
	}

	/** Stores the session as the login screen does. */
	private String signIn(String tel) {
		JSONObject u = s.userByTel(tel);
		// Writes the session plus account and a permtype of "1", as the login screen would store
		// them.
		StandIn.logIn(u).putString("account", tel).putString("permtype", "1").commit();
		return u.optString("id");
	}

	// ---- jobs ------------------------------------------------------------------------------------------------

	@Test
	public void eventWithTwoPhotosPlaceAndTimeIsPublishedAndListed() throws Exception {
		PublishActivity a = Robolectric.buildActivity(PublishActivity.class).setup().get();
		type(a, R.id.et_activity_title, "周末读书会");
		type(a, R.id.et_activity_content, "一起读书交流");
		type(a, R.id.et_activity_address, "图书馆三楼");
		// The first cell of the image grid opens the photo picker; two small image files are
		// handed back to it.
		row(a.findViewById(R.id.gv_publish_image), 0).findViewById(R.id.iv_publish_picture).performClick();
		pickPhotos(a, photo("a", 0xff0000), photo("b", 0x00ff00));
		a.findViewById(R.id.ll_select_timer).performClick();
		// Confirms the date picker's default, so the time shown is whatever it offered, and the
		// test reads it back below.
		okDialog();
		a.findViewById(R.id.ll_activity_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		SelectLocationTwoActivity wheel = Robolectric.buildActivity(SelectLocationTwoActivity.class, pick.intent).setup().get();
		NumberPicker province = (NumberPicker) wheel.findViewById(com.bellara.cascade.R.id.id_province);
		// The province wheel's position is found by its label, so the test does not depend on list
		// order.
		int gd = java.util.Arrays.asList(province.getDisplayedValues()).indexOf("广东省");
		province.setValue(gd);
		// setValue alone does not fire the change listener, so onValueChange is called by hand to
		// reload the city wheel before a city is chosen.
		wheel.onValueChange(province, 0, gd);
		((NumberPicker) wheel.findViewById(com.bellara.cascade.R.id.id_city)).setValue(1);
		wheel.findViewById(com.bellara.cascade.R.id.btn_confirm).performClick();
		// Hands the wheel's result back to the form, which then shows "province,city" as asserted
		// below.
		returnTo(a, pick.intent, wheel);
		StandIn.settle();
		assertEquals("广东省,韶关市", text(a, R.id.tv_current_location));
		String time = text(a, R.id.tv_activity_timer);

		a.findViewById(R.id.tv_publish).performClick();
		JSONObject row = await("activity", "subject", "周末读书会");
		assertEquals("一起读书交流", row.optString("content"));
		assertEquals("韶关市", row.optString("city"));
		// The stored start time, formatted to minutes, must match the text the form showed.
		assertEquals(time, StandInServer.date(row.optLong("starttime"), "yyyy-MM-dd HH:mm"));
		String[] images = row.optString("image").split(",");
		assertEquals(2, images.length);
		for (String image : images) {
			// Each of the two uploaded addresses must serve bytes whose SHA-1 matches the address.
			hashed(image);
		}
		// The details screen is started only after the server replies, so the test waits for it
		// before checking the class.
		StandIn.await(() -> next(a) != null);
		assertEquals(ActivityDetailsActivity.class.getName(), next(a).getComponent().getClassName());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		One one = fragment(home, One.class);
		// The home tab's first event must be the new one, with the same image string as the stored
		// row.
		StandIn.await(() -> !one.activitys.isEmpty() && one.activitys.get(0).subject.equals("周末读书会"));
		assertEquals(row.optString("image"), one.activitys.get(0).image);
	}

	@Test
	public void ownerEditsEventFromItsDetails() throws Exception {
		String[] hash = new String[1];
		// Uploads a real image through the Qiniu client with a null key and token "0", and keeps
		// the hash from the reply.
		new UploadManager().put(java.nio.file.Files.readAllBytes(new File(photo("d", 0xffff00)).toPath()), null, "0",
				(key, info, res) -> hash[0] = res.optString("hash"), null);
		StandIn.await(() -> hash[0] != null);
		// The owner's event gets an image address ending in that hash, so the edit form can load
		// an existing photo.
		JSONObject row = StandInServer.set(event(me), "image", "http://images.example/" + hash[0]);
		Robolectric.buildActivity(HomeActivity.class).setup();
		ActivityDetailsActivity details = Robolectric.buildActivity(ActivityDetailsActivity.class,
				new Intent().putExtra("aid", row.optString("id"))).setup().get();
		// For the owner, the details screen turns its save button into "修改", which opens the edit
		// form.
		StandIn.await(() -> text(details, R.id.tv_activity_details_shoucang).equals("修改"));
		details.findViewById(R.id.tv_activity_details_shoucang).performClick();
		PublishActivity a = Robolectric.buildActivity(PublishActivity.class, next(details)).setup().get();
		StandIn.settle();
		assertEquals("修改活动", text(a, R.id.tv_activity_header));
		// The grid must reach two cells once the existing image has loaded.
		StandIn.await(() -> ((AdapterView<?>) a.findViewById(R.id.gv_publish_image)).getCount() == 2);
		assertEquals(StandInServer.date(row.optLong("starttime"), "yyyy-MM-dd HH:mm"), text(a, R.id.tv_activity_timer));
		type(a, R.id.et_activity_content, "改到周日下午");
		type(a, R.id.et_activity_address, "咖啡馆");
		a.findViewById(R.id.tv_publish).performClick();
		StandIn.await(() -> "咖啡馆".equals(row.optString("place")));
		assertEquals("改到周日下午", row.optString("content"));
		// the title can't be edited: the field is locked and not sent
		assertEquals("旧标题", row.optString("subject"));
		// An edit that picks no new photo keeps the stored image address.
		assertEquals("http://images.example/" + hash[0], row.optString("image"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void fansArePickedAsEventInviteesAndReviewed() {
		String fan = s.userByTel(member()).optString("id");
		// Makes the new member a fan of me, so they are the only person the invitee list can
		// offer.
		s.add("follow", StandInServer.o("uid", fan, "fid", me));
		PublishActivity a = Robolectric.buildActivity(PublishActivity.class).setup().get();
		a.findViewById(R.id.ll_select_person).performClick();
		popup().getContentView().findViewById(R.id.tv_assign).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		SelectJoinPersonActivity fans = Robolectric.buildActivity(SelectJoinPersonActivity.class, pick.intent).setup().get();
		ListView list = (ListView) fans.findViewById(R.id.lv_person);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		row(list, 0).findViewById(R.id.cb_user).performClick();
		fans.findViewById(R.id.tv_ok).performClick();
		returnTo(a, pick.intent, fans);
		// Returning one chosen fan changes the label to "选择(1)人".
		assertEquals("选择(1)人", text(a, R.id.tv_activity_join_person));

		a.findViewById(R.id.ll_select_person).performClick();
		popup().getContentView().findViewById(R.id.tv_assign).performClick();
		// With someone already chosen, the same menu item opens the review screen instead of the
		// fan picker.
		SelectActivityPublishActivity review = Robolectric.buildActivity(SelectActivityPublishActivity.class, next(a)).setup().get();
		assertEquals("共计 1 人", text(review, R.id.tv_count));
		ListView chosen = (ListView) review.findViewById(R.id.lv_select);
		assertEquals(s.user(fan).optString("username"), text(row(chosen, 0), R.id.tv_join_nikename));
	}

	@Test
	public void consultIsPublishedInTwoStepsWithAnInviteeFromSearch() {
		// Fixes the position the app reads, so the consult records 广东省 and 深圳市.
		System.setProperty("app.location", "广东省,深圳市,22.54,114.06");
		String expert = s.userByTel(member()).optString("id");
		// The expert's name gets their id appended, so the search for "王律师" finds exactly this
		// user.
		StandInServer.set(s.user(expert), "username", "王律师" + expert);
		// Home is built first, because the consult details screen is later started from it.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		PublishConsultActivity one = Robolectric.buildActivity(PublishConsultActivity.class).setup().get();
		type(one, R.id.et_consult_content, "劳动合同到期不续签有补偿吗?");
		one.findViewById(R.id.rl_publish_consult).performClick();
		StandIn.await(() -> popup() != null && popup().getContentView().findViewById(R.id.ll_consult_type) != null);
		// Choosing "法律" from the category popup is stored as type "1", as asserted on the saved
		// row.
		withText(popup().getContentView(), "法律").performClick();
		type(one, R.id.et_consult_money, "200");
		one.findViewById(R.id.rl_consult_stop_time).performClick();
		okDialog();
		one.findViewById(R.id.tv_publish_consult).performClick();

		ShadowActivity.IntentForResult step2 = shadowOf(one).getNextStartedActivityForResult();
		PublishConsult2Activity two = Robolectric.buildActivity(PublishConsult2Activity.class, step2.intent).setup().get();
		// The "not public" option makes an invitee required; the expert is found through the
		// search form and the result list.
		two.findViewById(R.id.rb_no_publich).performClick();
		two.findViewById(R.id.ll_consult_select_person).performClick();
		ShadowActivity.IntentForResult search = shadowOf(two).getNextStartedActivityForResult();
		SearchConsultPersonActivity form = Robolectric.buildActivity(SearchConsultPersonActivity.class, search.intent).setup().get();
		type(form, R.id.et_consult_nikename, "王律师");
		form.findViewById(R.id.tv_consult_search).performClick();
		ShadowActivity.IntentForResult found = shadowOf(form).getNextStartedActivityForResult();
		SelectConsultPersonActivity people = Robolectric.buildActivity(SelectConsultPersonActivity.class, found.intent).setup().get();
		ListView list = (ListView) people.findViewById(R.id.lv_select_consult_person);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		row(list, 0).findViewById(R.id.cb_user).performClick();
		people.findViewById(R.id.tv_ok).performClick();
		// Results go back in reverse order: from the people list to the search form, then from the
		// form to step two.
		returnTo(form, found.intent, people);
		returnTo(two, search.intent, form);
		assertEquals("选择(1)人", text(two, R.id.tv_consult_select));
		two.findViewById(R.id.cb_consult_two).performClick();
		two.findViewById(R.id.tv_publish_consult).performClick();

		JSONObject c = await("consult", "uid", me);
		assertEquals(expert, c.optString("invite_id"));
		assertEquals("0", c.optString("is_public"));
		// The fee typed as 200 is stored with two decimals, as "200.00".
		assertEquals("200.00", c.optString("advisory_fee"));
		assertEquals("1", c.optString("type"));
		assertEquals("广东省", c.optString("province"));
		assertEquals("深圳市", c.optString("city"));
		// Step two reports RESULT_OK once saved; passing that to step one leads home to start the
		// new consult's details.
		StandIn.await(() -> shadowOf(two).getResultCode() == Activity.RESULT_OK);
		returnTo(one, step2.intent, two);
		Intent shown = next(home);
		assertEquals(c.optString("id"), shown.getStringExtra("cid"));
		ConsultDetailsActivity details = Robolectric.buildActivity(ConsultDetailsActivity.class, shown).setup().get();
		details.onBackPressed();
		returnTo(home, shown, details);
		((android.widget.RadioGroup) home.findViewById(R.id.home_main_radio)).check(R.id.rb_two);
		Two tab = fragment(home, Two.class);
		// After switching to the second tab, its list must contain the new consult's id.
		StandIn.await(() -> contains(tab.consultBeans, c.optString("id")));
	}

	@Test
	public void circlePostWithAPhotoIsSentAndShown() throws Exception {
		System.setProperty("app.location", "广东省,深圳市,22.54,114.06");
		PublishSayActivity a = Robolectric.buildActivity(PublishSayActivity.class).setup().get();
		pickPhotos(a, photo("c", 0x0000ff));
		// Waits until the fixed location has reached the form.
		StandIn.await(() -> "广东省".equals(text(a, R.id.tv_location)));
		type(a, R.id.et_comment_content, "今天天气真好");
		a.findViewById(R.id.tv_ok).performClick();
		JSONObject row = await("say", "content", "今天天气真好");
		hashed(row.optString("images"));
		assertEquals("1", row.optString("is_open"));
		assertEquals("广东省", row.optString("place"));
		StandIn.await(() -> ShadowToast.getTextOfLatestToast() != null);
		// Advances the main looper by three seconds, so delayed work after the success toast runs
		// and starts the circle screen.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		GaoCircleDetailsActivity circle = Robolectric.buildActivity(GaoCircleDetailsActivity.class, next(a)).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.lv_gao_circle);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The circle's first entry must carry the same image string that the server stored.
		assertEquals(row.optString("images"), ((GaoCircleBean) list.getAdapter().getItem(0)).images);
	}

	@Test
	public void searchFormFillsProfessionAndAreaFromPickersAndFiltersPeople() {
		JSONObject lawyer = s.userByTel(member());
		// Two lawyers in different provinces; filtering by 广东省 must leave only the first.
		StandInServer.set(lawyer, "profession", "律师", "inprovince", "广东省");
		StandInServer.set(s.userByTel(member()), "profession", "律师", "inprovince", "北京市");
		SearchConsultPersonActivity form = Robolectric.buildActivity(SearchConsultPersonActivity.class).setup().get();
		form.findViewById(R.id.rl_search_consult_profession).performClick();
		View grid = popup().getContentView();
		AdapterView<?> tags = (AdapterView<?>) grid.findViewById(R.id.gv_profession);
		StandIn.await(() -> tags.getAdapter() != null);
		// Clicks the "律师" tag inside the first cell that the grid's adapter draws.
		withText(tags.getAdapter().getView(0, null, tags), "律师").performClick();
		grid.findViewById(R.id.tv_profession_submit).performClick();
		assertEquals("律师", text(form, R.id.et_consult_select_profession));

		form.findViewById(R.id.rl_search_consult_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		SelectLocationActivity places = Robolectric.buildActivity(SelectLocationActivity.class, pick.intent).setup().get();
		ListView list = (ListView) places.findViewById(R.id.lv_select_location);
		// Clicks the province by its label, wherever it sits in the list.
		for (int i = 0; i < list.getCount(); i++) {
			if ("广东省".equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		returnTo(form, pick.intent, places);
		assertEquals("广东省", text(form, R.id.et_consult_location));

		form.findViewById(R.id.tv_consult_search).performClick();
		SelectConsultPersonActivity people = Robolectric.buildActivity(SelectConsultPersonActivity.class, next(form)).setup().get();
		ListView found = (ListView) people.findViewById(R.id.lv_select_consult_person);
		StandIn.await(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		// Exactly one person matches both filters, and it is the lawyer in 广东省.
		assertEquals(lawyer.optString("username"), text(row(found, 0), R.id.tv_nikename));
	}

	@Test
	public void termsOpenFromTheConsultAgreement() {
		PublishConsult2Activity two = Robolectric.buildActivity(PublishConsult2Activity.class, step2Intent()).setup().get();
		two.findViewById(R.id.ll_consult_two_xieyi).performClick();
		TiaoLiActivity terms = Robolectric.buildActivity(TiaoLiActivity.class, next(two)).setup().get();
		android.view.ViewGroup box = (android.view.ViewGroup) terms.findViewById(R.id.ll_tiaoli);
		// The agreement link opens the terms screen, where the entry tagged "2" must be visible
		// and be about consults.
		TextView shown = (TextView) box.findViewWithTag("2");
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertTrue(shown.getText().toString().contains("咨询"));
	}

	// ---- rules ------------------------------------------------------------------------------------------------

	@Test
	public void eventFormRefusesEmptyTitleMissingTimeAndCity() {
		PublishActivity a = Robolectric.buildActivity(PublishActivity.class).setup().get();
		// With every field empty, the first check is the title.
		a.findViewById(R.id.tv_publish).performClick();
		assertEquals("活动标题不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_activity_title, "周末读书会");
		type(a, R.id.et_activity_content, "一起读书交流");
		type(a, R.id.et_activity_address, "图书馆三楼");
		a.findViewById(R.id.tv_publish).performClick();
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.ll_select_timer).performClick();
		okDialog();
		a.findViewById(R.id.tv_publish).performClick();
		// The checks run in order: title, then time, then city; with no city the form still
		// refuses.
		assertEquals("请选择城市", ShadowToast.getTextOfLatestToast());
		StandIn.settle();
		// No refused attempt may leave an activity row for me.
		assertTrue(s.rows("activity", x -> x.optString("uid").equals(me)).isEmpty());
	}

	@Test
	public void consultFirstStepChecksContentTypeAndFee() {
		PublishConsultActivity one = Robolectric.buildActivity(PublishConsultActivity.class).setup().get();
		type(one, R.id.et_consult_content, "太短了");
		one.findViewById(R.id.tv_publish_consult).performClick();
		// Content must be longer than 10 characters; "太短了" has three.
		assertEquals("内容必须大于10个字符", ShadowToast.getTextOfLatestToast());
		type(one, R.id.et_consult_content, "劳动合同到期不续签有补偿吗?");
		one.findViewById(R.id.tv_publish_consult).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		((TextView) one.findViewById(R.id.tv_consult_type)).setText("法律");
		type(one, R.id.et_consult_money, "30");
		one.findViewById(R.id.tv_publish_consult).performClick();
		// 30 is below the 50 to 4999 range.
		assertEquals("咨询费必须是在 50~4999", ShadowToast.getTextOfLatestToast());
		type(one, R.id.et_consult_money, "5000");
		// Typing "5000" leaves "500" in the field, so a fifth digit is never accepted.
		assertEquals("500", text(one, R.id.et_consult_money));
	}

	@Test
	public void consultSecondStepNeedsAgreementAndInviteesWhenPrivate() {
		PublishConsult2Activity two = Robolectric.buildActivity(PublishConsult2Activity.class, step2Intent()).setup().get();
		two.findViewById(R.id.tv_publish_consult).performClick();
		assertEquals("请同意协议", ShadowToast.getTextOfLatestToast());
		two.findViewById(R.id.cb_consult_two).performClick();
		two.findViewById(R.id.rb_no_publich).performClick();
		two.findViewById(R.id.tv_publish_consult).performClick();
		// A private consult with nobody invited is refused with a warning that no one could take
		// it.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("没人能接单"));
		StandIn.settle();
		// Neither refusal may store a consult.
		assertTrue(s.rows("consult", x -> x.optString("uid").equals(me)).isEmpty());
	}

	@Test
	public void editingAPublicConsultKeepsItsFee() {
		JSONObject c = s.add("consult", StandInServer.o("uid", me, "status", 2, "content", "原来的咨询内容写满十个字", "type", "2",
				"advisory_fee", "120.00", "end_time", StandInServer.now() + 86400 * 5, "telephone", "1", "is_public", "1",
				"invite_id", "", "log", new org.json.JSONArray()));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The update extras fill the form in edit mode; the fee shows as "120" and the button
		// reads "提交".
		Intent edit = new Intent().putExtra("update", true).putExtra("cid", c.optString("id")).putExtra("is_public", "1")
				.putExtra("content", c.optString("content")).putExtra("typename", "医疗").putExtra("type", "2")
				.putExtra("advisory_fee", "120.00").putExtra("end_time", c.optString("end_time"));
		PublishConsultActivity one = Robolectric.buildActivity(PublishConsultActivity.class, edit).setup().get();
		assertEquals("120", text(one, R.id.et_consult_money));
		assertEquals("提交", text(one, R.id.tv_publish_consult));
		type(one, R.id.et_consult_content, "改过的咨询内容也写满十个字");
		one.findViewById(R.id.tv_publish_consult).performClick();
		StandIn.await(() -> c.optString("content").startsWith("改过"));
		// A public consult's edit keeps its stored fee of 120.00.
		assertEquals("120.00", c.optString("advisory_fee"));
		// After saving, home is used to start the next screen.
		StandIn.await(() -> next(home) != null);
	}

	// ---- helpers ----------------------------------------------------------------------------------------------

	private JSONObject event(String uid) {
		return s.add("activity", StandInServer.o("uid", uid, "subject", "旧标题", "content", "原内容", "place", "原地点", "phone", "1",
				"province", "北京市", "city", "北京市", "number", "0", "image", "", "invite_type", "all",
				"starttime", StandInServer.now() / 60 * 60 + 86400 * 3));
	}

	private Intent step2Intent() {
		// Ready-made step-one extras, so step two can be opened alone.
		return new Intent().putExtra("content", "劳动合同到期不续签有补偿吗?").putExtra("advisory_fee", "200")
				.putExtra("end_time", "2099-01-01").putExtra("type", "1");
	}

	/** A small real image file, as the picker hands back. */
	private String photo(String name, int rgb) throws Exception {
		// An 8×6 RGB image with one coloured pixel, so each colour gives a different file and a
		// different hash.
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, rgb);
		File f = new File(app.getFilesDir(), name + ".png");
		ImageIO.write(img, "png", f);
		return f.getAbsolutePath();
	}

	/** The picked image's address answers with the bytes stored under its hash. */
	private static void hashed(String address) throws Exception {
		byte[] data = StandIn.served(address);
		StringBuilder hash = new StringBuilder();
		// Formats each digest byte as two hex digits; SHA-1 gives 20 bytes, so the hash has 40
		// characters, compared with the text after the last '/'.
		for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) {
			hash.append(String.format("%02x", x));
		}
		assertEquals(address.substring(address.lastIndexOf('/') + 1), hash.toString());
	}

	private JSONObject await(String table, String key, String value) {
		JSONObject[] found = new JSONObject[1];
		StandIn.await(() -> {
			// Reads the rows while holding the server's monitor, so the read doesn't interleave
			// with code that also synchronizes on the server.
			synchronized (s) {
				List<JSONObject> l = s.rows(table, x -> x.optString(key).equals(value));
				// Keeps the first matching row, or null so the wait continues.
				found[0] = l.isEmpty() ? null : l.get(0);
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void okDialog() {
		// Settles before and after answering, so the dialog is showing when pressed and its
		// callback has run afterwards.
		StandIn.settle();
		answer(AlertDialog.BUTTON_POSITIVE);
		StandIn.settle();
	}

	private static boolean contains(List<ConsultBean> beans, String cid) {
		for (ConsultBean b : beans) {
			if (cid.equals(b.cid)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T fragment(HomeActivity home, Class<T> c) {
		// Looks up the attached fragment of the wanted class; it fails with that class's name if
		// none is attached.
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError(c.getSimpleName());
	}

	private static Intent next(Activity a) {
		// Peeks instead of taking, so repeated calls inside a wait keep seeing the same started
		// intent.
		return shadowOf(a).peekNextStartedActivity();
	}
}

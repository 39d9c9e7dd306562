/*
 * Robolectric tests of profile editing, phone and third-party binding, specialty tags, services,
 * the shop and the expert application, run against StandInServer. login registers a member and
 * writes the preferences a logged-in session holds. Tests then open screens, open whatever screen
 * each one started with follow, hand results back with back, and wait on toasts or on the screen
 * finishing. Images are real PNG stripes drawn by stripes; they are picked or captured, sent
 * through CropImageUI and uploaded. servedImage then reads them back, so size and colour can be
 * checked. follow must peek a for-result start before back consumes it.
 */
package com.lanvevia;

import static com.lanvevia.Screens.answer;
import static com.lanvevia.Screens.awaitUpload;
import static com.lanvevia.Screens.open;
import static com.lanvevia.Screens.pickPhotos;
import static com.lanvevia.Screens.returnTo;
import static com.lanvevia.Screens.text;
import static com.lanvevia.Screens.type;
import static com.lanvevia.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.o;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellara.cascade.activity.SelectLocationTwoActivity;
import com.lanvevia.activity.consult.ConsultSearchActivity;
import com.lanvevia.activity.event.JoinExpertActivity;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.activity.my.MyEditPersonalActivity;
import com.lanvevia.activity.my.personal.BindOtherAccountActivity;
import com.lanvevia.activity.my.personal.BindPhoneActivity;
import com.lanvevia.activity.my.personal.SelectSpecialty;
import com.lanvevia.activity.my.server.EditServer;
import com.lanvevia.activity.my.server.MyServer;
import com.lanvevia.activity.my.server.UpdateServer;
import com.lanvevia.activity.my.server.apply.ApplyOne;
import com.lanvevia.activity.my.server.apply.ApplyThree;
import com.lanvevia.activity.my.server.apply.ApplyTwo;
import com.lanvevia.utils.CropImageUI;
import com.photoselector.ui.PhotoSelectorActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Profile, phone and account binding, specialties, photo cropping, my services, the shop and the expert application. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * JUnit builds a new instance for each test method, so these fields are set up again for every
	 * test.
	 */
	private final StandInServer s = StandIn.server();
	private final App app = (App) RuntimeEnvironment.getApplication();

	private JSONObject member() {
		return s.register(StandIn.tel(), StandIn.PW);
	}

	/** A new member, logged in as LoginActivity leaves the preferences. */
	private JSONObject login() {
		JSONObject u = member();
		// Writes the extra preferences that the screens read: name, gender "1", bind_phone set to
		// the account, is_bind_phone, and third_party stored as a JSON string.
		StandIn.logIn(u).putString("username", u.optString("username")).putString("gender", "1").putString("bind_phone", u.optString("account"))
				.putBoolean("is_bind_phone", true).putString("third_party", u.optJSONObject("third_party").toString()).commit();
		return u;
	}

	private JSONObject service(JSONObject owner, String title, boolean on) {
		// Seeds a service owned by owner at price "80". on becomes the status flag that decides
		// whether the service counts as switched on.
		return s.add("serving", o("uid", owner.optString("id"), "title", title, "price", "80", "type", "电话", "ctype", "1", "content",
				title + "的说明", "desc", "提前预约", "cover", "http://images.example/none", "post_num", "0", "status", on));
	}

	/** Opens the screen the caller started last (for a result or not). */
	private static <T extends Activity> T follow(Activity caller, Class<T> c) {
		// A for-result start is only peeked and left queued, so back can take it later; a plain
		// start is taken off the queue here. The class is asserted before the activity is built
		// and run through setup.
		ShadowActivity.IntentForResult f = shadowOf(caller).peekNextStartedActivityForResult();
		Intent i = f != null ? f.intent : shadowOf(caller).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Hands a finished screen's result back to the one that started it. */
	private static void back(Activity caller, Activity done) {
		// Needs the for-result intent that follow left queued. The main looper is idled afterwards
		// so that the caller's result handling has run before the test goes on.
		returnTo(caller, shadowOf(caller).getNextStartedActivityForResult().intent, done);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitToast(String text) {
		// String.valueOf turns a missing toast into "null" rather than throwing. The reset ensures
		// that a later awaitToast cannot match this toast again.
		StandIn.await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		ShadowToast.reset();
	}

	/** A real image of three upright stripes, red, green and blue. */
	private static File stripes(File f, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Splits the columns into thirds. For the 90x30 image used here, columns 0–29 are
				// red, 30–59 are green and 60–89 are blue.
				img.setRGB(x, y, x < w / 3 ? 0xff0000 : x < 2 * w / 3 ? 0x00ff00 : 0x0000ff);
			}
		}
		// The camera's output path may sit in a folder that does not exist yet, so the folders are
		// made first.
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
		return f;
	}

	/** Picks one photo in the album the screen opened. */
	private void pick(Activity a) throws Exception {
		// The same file name is reused, so each pick overwrites the previous 90x30 image.
		pickPhotos(a, stripes(new File(app.getFilesDir(), "pick.png"), 90, 30).getPath());
	}

	/** Confirms the crop the screen asked for and hands it back. */
	private static void crop(Activity a, int width, int height) {
		// Checks the output size the screen asked for, confirms the crop, and returns the result
		// to the screen that asked for it.
		CropImageUI c = follow(a, CropImageUI.class);
		assertEquals(width, c.getIntent().getIntExtra("width", 0));
		assertEquals(height, c.getIntent().getIntExtra("height", 0));
		c.findViewById(R.id.tv_ok).performClick();
		back(a, c);
	}

	/** The uploaded image an address serves. */
	private static BufferedImage servedImage(String address) throws Exception {
		// StandIn.served supplies the bytes for an uploaded address, and ImageIO decodes them so
		// dimensions and pixels can be checked.
		return ImageIO.read(new ByteArrayInputStream(StandIn.served(address)));
	}

	@Test
	public void nameGenderAndAreaAreSavedAndShowAgainAfterReopening() {
		JSONObject me = login();
		MyEditPersonalActivity e = open(MyEditPersonalActivity.class, null);
		// The gender "1" written by login shows as "男".
		assertEquals("男", text(e, R.id.tv_select_gender));
		type(e, R.id.et_nikename, "林小雨");
		e.findViewById(R.id.rl_gender).performClick();
		// The gender list is the first child inside the dialog's custom frame; item 1 selects "女".
		shadowOf((ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).performItemClick(1);
		assertEquals("女", text(e, R.id.tv_select_gender));
		e.findViewById(R.id.rl_area).performClick();
		SelectLocationTwoActivity area = follow(e, SelectLocationTwoActivity.class);
		// Confirming without any choice returns the default area, which both fields then show as
		// "北京市".
		area.findViewById(com.bellara.cascade.R.id.btn_confirm).performClick();
		back(e, area);
		assertEquals("北京市", text(e, R.id.tv_five_area));
		e.findViewById(R.id.tv_register).performClick();
		StandIn.await(e::isFinishing);
		JSONObject u = s.user(me.optString("id"));
		// The choice "女" is stored as gender "0", and the area is stored as province and city.
		assertEquals("林小雨 0 北京市 北京市", u.optString("username") + " " + u.optString("gender") + " " + u.optString("inprovince") + " "
				+ u.optString("incity"));
		MyEditPersonalActivity again = open(MyEditPersonalActivity.class, null);
		assertEquals("林小雨", text(again, R.id.et_nikename));
		assertEquals("女", text(again, R.id.tv_select_gender));
		assertEquals("北京市", text(again, R.id.tv_five_area));
		// The photo link opens the circle details of the member's own uid.
		again.findViewById(R.id.tv_edit_photo).performClick();
		Intent photos = shadowOf(again).getNextStartedActivity();
		assertEquals(GaoCircleDetailsActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(me.optString("id"), photos.getStringExtra("uid"));
	}

	@Test
	public void aProvinceWithoutACityIsSavedWithAnEmptyCity() {
		JSONObject me = login();
		// A province with an empty city shows with a trailing comma and is saved with an empty
		// incity.
		RuntimeEnvironment.getApplication().getSharedPreferences("lanvevia", 0).edit().putString("inprovince", "北京市").putString("incity", "").commit();
		MyEditPersonalActivity e = open(MyEditPersonalActivity.class, null);
		assertEquals("北京市,", text(e, R.id.tv_five_area));
		e.findViewById(R.id.tv_register).performClick();
		StandIn.await(e::isFinishing);
		JSONObject u = s.user(me.optString("id"));
		assertEquals("北京市|", u.optString("inprovince") + "|" + u.optString("incity"));
	}

	@Test
	public void avatarIsPickedCroppedToTheMiddleUploadedAndSaved() throws Exception {
		JSONObject me = login();
		MyEditPersonalActivity e = open(MyEditPersonalActivity.class, null);
		e.findViewById(R.id.civ_personal_header).performClick();
		// The positive button opens the album. This first round confirms with nothing ticked,
		// which must return harmlessly before a real photo is picked.
		answer(Dialog.BUTTON_POSITIVE);
		PhotoSelectorActivity none = follow(e, PhotoSelectorActivity.class);// 确定 with nothing ticked
		withText(none.getWindow().getDecorView(), "确定").performClick();
		back(e, none);
		e.findViewById(R.id.civ_personal_header).performClick();
		answer(Dialog.BUTTON_POSITIVE);
		pick(e);
		crop(e, 200, 200);
		awaitUpload();
		e.findViewById(R.id.tv_register).performClick();
		StandIn.await(e::isFinishing);
		BufferedImage avatar = servedImage(s.user(me.optString("id")).optString("avatar_img"));
		assertEquals(200, avatar.getWidth());
		assertEquals(200, avatar.getHeight());
		// A 200x200 crop from the middle of the 90x30 stripes takes the central 30x30 square,
		// columns 30–59. That square is all green, so the corners and the centre must all be green
		// after scaling.
		for (int[] p : new int[][] {{3, 3}, {100, 100}, {196, 196}}) {
			Color c = new Color(avatar.getRGB(p[0], p[1]));
			assertTrue(c.toString(), c.getGreen() > 200 && c.getRed() < 60 && c.getBlue() < 60);
		}
		// The avatar address saved in preferences must match the one on the server.
		assertEquals(app.getSetting().getString("avatar_img", ""), s.user(me.optString("id")).optString("avatar_img"));
	}

	@Test
	public void phoneBindsOnlyWithTheCodeSentToItAndOnlyIfNoOneElseHasIt() {
		JSONObject me = login(), other = member();
		String tel = StandIn.tel();
		MyEditPersonalActivity e = open(MyEditPersonalActivity.class, null);
		e.findViewById(R.id.rl_bind_phone).performClick();
		BindPhoneActivity b = follow(e, BindPhoneActivity.class);
		// The other member's account is already bound, so a correct code still fails with
		// "该手机号已被绑定".
		type(b, R.id.et_bindphone, other.optString("account"));
		b.findViewById(R.id.tv_sendcode).performClick();
		StandIn.await(() -> s.lastSmsCode(other.optString("account")) != null);
		type(b, R.id.et_bindcode, s.lastSmsCode(other.optString("account")));
		b.findViewById(R.id.btn_bind_ok).performClick();
		awaitToast("该手机号已被绑定");
		type(b, R.id.et_bindphone, tel);
		b.findViewById(R.id.tv_sendcode).performClick();
		StandIn.await(() -> s.lastSmsCode(tel) != null);
		// Replacing the first digit of the sent code with "0" gives a code that the test expects
		// the server to reject with "验证码错误".
		type(b, R.id.et_bindcode, "0" + s.lastSmsCode(tel).substring(1));
		b.findViewById(R.id.btn_bind_ok).performClick();
		awaitToast("验证码错误");
		// A failed bind leaves the original bind_phone on the server.
		assertEquals(me.optString("account"), s.user(me.optString("id")).optString("bind_phone"));
		type(b, R.id.et_bindcode, s.lastSmsCode(tel));
		b.findViewById(R.id.btn_bind_ok).performClick();
		StandIn.await(b::isFinishing);
		assertEquals(tel, s.user(me.optString("id")).optString("bind_phone"));
		assertEquals(tel, app.getSetting().getString("bind_phone", ""));
	}

	@Test
	public void bindingWeChatEndsCancelledAndBindsNothing() {
		JSONObject me = login();
		BindOtherAccountActivity b = open(BindOtherAccountActivity.class, null);
		// In this environment the authorization ends with the cancel toast. Both the server and
		// the stored third_party JSON are then expected to show wx as false.
		b.findViewById(R.id.iv_wxcion).performClick();
		awaitToast("授权取消");
		b.findViewById(R.id.iv_back).performClick();
		assertTrue(b.isFinishing());
		assertFalse(s.user(me.optString("id")).optJSONObject("third_party").optBoolean("wx"));
		assertTrue(app.getSetting().getString("third_party", "").contains("\"wx\":false"));
	}

	@Test
	public void bindingWithNoStoredAccountsStartsFromNoneBound() {
		login();
		// With an empty third_party preference the screen starts from nothing bound and writes qq
		// as false.
		app.getSetting().edit().putString("third_party", "").commit();
		BindOtherAccountActivity b = open(BindOtherAccountActivity.class, null);
		b.findViewById(R.id.iv_qqcion).performClick();
		awaitToast("授权取消");
		b.findViewById(R.id.iv_back).performClick();
		assertTrue(b.isFinishing());
		assertTrue(app.getSetting().getString("third_party", "").contains("\"qq\":false"));
	}

	/** The tags SelectSpecialty shows for the category open. */
	private static TextView tag(SelectSpecialty a, int n) {
		// Returns the n-th tag view of the open category, in display order.
		return (TextView) ((ViewGroup) a.findViewById(R.id.llwl)).getChildAt(n);
	}

	@Test
	public void atMostThreeSpecialtiesCountingTheSavedOnes() {
		JSONObject me = login();
		MyEditPersonalActivity e = open(MyEditPersonalActivity.class, null);
		e.findViewById(R.id.rl_resource).performClick();
		SelectSpecialty a = follow(e, SelectSpecialty.class);
		// Waits for the four tags of the first category to load. The fourth tag opens the dialog
		// for a custom entry instead of being selected.
		StandIn.await(() -> ((ViewGroup) a.findViewById(R.id.llwl)).getChildCount() == 4);
		tag(a, 0).performClick();
		tag(a, 1).performClick();
		tag(a, 3).performClick();
		Dialog custom = ShadowDialog.getLatestDialog();
		((EditText) custom.findViewById(R.id.et_content)).setText("调解,");
		custom.findViewById(R.id.tv_post).performClick();
		assertEquals("合同纠纷 婚姻家庭 劳动争议 调解 自定义", tags(a));
		// Two preset tags plus the custom one already make three, so a fourth is refused with a
		// toast.
		tag(a, 2).performClick();
		awaitToast("您最多只能选择3个标签");
		a.findViewById(R.id.tv_register).performClick();
		StandIn.await(a::isFinishing);
		back(e, a);
		assertEquals("合同纠纷,婚姻家庭,调解", text(e, R.id.tv_resource));
		JSONObject u = s.user(me.optString("id"));
		// The custom tag is saved with aid 0, beside 11 and 12 for the two presets.
		assertEquals("合同纠纷,婚姻家庭,调解 11,12,0 1,1,1", u.optString("adept") + " " + u.optString("aid") + " " + u.optString("apid"));
		SelectSpecialty again = open(SelectSpecialty.class, null);
		// On reopening, the saved custom tag makes five tags. Picking tag 0 in another category
		// still hits the limit, because the three saved tags count.
		StandIn.await(() -> ((ViewGroup) again.findViewById(R.id.llwl)).getChildCount() == 5);
		shadowOf((ListView) again.findViewById(R.id.lv)).performItemClick(1);
		tag(again, 0).performClick();
		awaitToast("您最多只能选择3个标签");
	}

	private static String tags(SelectSpecialty a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) a.findViewById(R.id.llwl)).getChildCount(); i++) {
			b.append(i > 0 ? " " : "").append(tag(a, i).getText());
		}
		return b.toString();
	}

	/** The device's media store, which Android asks to scan the file a camera is to write. */
	public static class Media extends Screens.Provider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
	}

	@Test
	public void serviceCreatedWithACoverIsListedAndAFourthCannotBeSwitchedOn() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		JSONObject me = login();
		// Three services are already on, which fills the limit of three that the screen states.
		for (int i = 1; i <= 3; i++) {
			service(me, "服务" + i, true);
		}
		EditServer e = open(EditServer.class, null);
		e.findViewById(R.id.tv_select_bg).performClick();
		// The negative button chooses the camera. The test writes real stripes to the EXTRA_OUTPUT
		// file before it returns RESULT_OK, so the screen finds a readable image.
		answer(Dialog.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult camera = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		stripes(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 90, 30);
		shadowOf(e).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop(e, 720, 392);
		awaitUpload();
		e.findViewById(R.id.ll_select_type).performClick();
		ConsultSearchActivity types = follow(e, ConsultSearchActivity.class);
		GridView grid = types.findViewById(R.id.gv_search);
		StandIn.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// The first type in the grid is "法律", which later appears as the service's ctypename.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_type).performClick();
		back(e, types);
		assertEquals("法律", text(e, R.id.tv_type));
		type(e, R.id.et_title, "合同审查");
		type(e, R.id.et_money, "200");
		type(e, R.id.et_way, "线上");
		type(e, R.id.et_content, "帮你看合同");
		type(e, R.id.et_notice, "请先发合同");
		e.findViewById(R.id.tv_next).performClick();
		StandIn.await(e::isFinishing);
		MyServer m = open(MyServer.class, null);
		ListView lv = m.findViewById(R.id.lv);
		// The list holds four services while the counter still says three are on, because the new
		// service is saved switched off.
		StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
		assertEquals("您最多能够开启3个服务项目,当前已开启3个", text(m, R.id.tv_server_number));
		View row = rowTitled(lv, "合同审查");
		assertEquals("帮你看合同", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		CompoundButton on = row.findViewById(R.id.select);
		assertFalse(on.isChecked());
		// Switching the new service on is refused with a toast, and the switch and the server
		// status both stay off.
		on.performClick();
		awaitToast("您已经超过开启服务限制");
		assertFalse(on.isChecked());
		JSONObject v = s.rows("serving", x -> x.optString("title").equals("合同审查")).get(0);
		assertFalse(v.optBoolean("status"));
		assertEquals("法律", v.optString("ctypename"));
		BufferedImage cover = servedImage(v.optString("cover"));
		assertEquals(720, cover.getWidth());
		assertEquals(392, cover.getHeight());
	}

	/** The row of my services that shows this title. */
	private static View rowTitled(ListView lv, String title) {
		// Builds each row fresh through getView and compares titles, failing with the missing
		// title as the message. Clicks on these rows work because their listeners are attached in
		// getView.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (((TextView) v.findViewById(R.id.tv_server_title)).getText().toString().equals(title)) {
				return v;
			}
		}
		throw new AssertionError(title);
	}

	@Test
	public void myServicesSwitchOffDeleteEditAndPreview() {
		JSONObject me = login(), a = service(me, "法律咨询", true), b = service(me, "旧服务", true);
		MyServer m = open(MyServer.class, null);
		ListView lv = m.findViewById(R.id.lv);
		StandIn.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// The test reads status from the object that s.add returned, so the server changes that
		// same row object in place.
		rowTitled(lv, "法律咨询").findViewById(R.id.select).performClick();
		awaitToast("停用服务成功");
		assertFalse(a.optBoolean("status"));
		assertEquals("您最多能够开启3个服务项目,当前已开启1个", text(m, R.id.tv_server_number));
		rowTitled(lv, "旧服务").findViewById(R.id.tv_delete).performClick();
		answer(Dialog.BUTTON_POSITIVE);
		awaitToast("删除成功");
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("您最多能够开启3个服务项目,当前已开启0个", text(m, R.id.tv_server_number));
		// Compares rows by identity, so this checks that the very row object b is gone.
		assertTrue(s.rows("serving", x -> x == b).isEmpty());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_content).performClick();
		// The preview's webUrl points to the sdeal page for the remaining service's id.
		assertTrue(shadowOf(m).getNextStartedActivity().getStringExtra("webUrl").contains("find/sdeal?id=" + a.optString("id") + "&"));
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_edit).performClick();
		EditServer e = follow(m, EditServer.class);
		assertEquals("法律咨询", text(e, R.id.et_title));
		type(e, R.id.et_title, "婚姻咨询");
		e.findViewById(R.id.tv_register).performClick();
		StandIn.await(e::isFinishing);
		// Returning from the editor refreshes the list, and row 0 shows the new title.
		back(m, e);
		assertEquals("婚姻咨询", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_server_title)).getText().toString());
		assertEquals("婚姻咨询", a.optString("title"));
	}

	@Test
	public void shopBackgroundAndRemarkAreSaved() throws Exception {
		// The remark is seeded on the server so that the screen shows it on loading.
		JSONObject me = StandInServer.set(login(), "remark", "十年律师");
		UpdateServer u = open(UpdateServer.class, null);
		StandIn.await(() -> text(u, R.id.et_remark).equals("十年律师"));
		u.findViewById(R.id.tv_select_bg).performClick();
		pick(u);
		crop(u, 720, 392);
		type(u, R.id.et_remark, "专注合同纠纷");
		u.findViewById(R.id.tv_register).performClick();
		// ProgressDialog is itself an AlertDialog, so it is excluded explicitly; the test waits
		// for the confirmation dialog that appears after saving.
		StandIn.await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		answer(Dialog.BUTTON_POSITIVE);
		assertTrue(u.isFinishing());
		assertEquals("专注合同纠纷", me.optString("remark"));
		assertEquals(392, servedImage(me.optString("bgimg")).getHeight());
	}

	@Test
	public void expertApplicationStoresEachStepAndEndsOnAPreviewOfWhatWasEntered() throws Exception {
		// A real name and a specialty let step one pass; the service becomes the talent listed in
		// step two.
		JSONObject me = StandInServer.set(login(), "realname", "林雨", "adept", "合同纠纷");
		service(me, "合同审查", true);
		JoinExpertActivity join = open(JoinExpertActivity.class, null);
		ApplyOne one = follow(join, ApplyOne.class);
		StandIn.await(() -> text(one, R.id.tv_username).equals("林雨"));
		assertEquals(me.optString("account"), text(one, R.id.atv_phone));
		type(one, R.id.aet_profession, "大成律所");
		type(one, R.id.aet_title, "合伙人");
		one.findViewById(R.id.tv_next).performClick();
		StandIn.await(() -> shadowOf(one).peekNextStartedActivityForResult() != null);
		// The profession field is saved as profession and the title field as employer.
		assertEquals("大成律所 合伙人", me.optString("profession") + " " + me.optString("employer"));
		ApplyTwo two = follow(one, ApplyTwo.class);
		type(two, R.id.et_remark, "十年执业经验");
		// The counter shows the remark's 6 characters out of 400.
		assertEquals("6/400", text(two, R.id.tv_content_number));
		two.findViewById(R.id.tv_select_bg).performClick();
		answer(Dialog.BUTTON_POSITIVE);
		pick(two);
		crop(two, 720, 392);
		awaitUpload();
		two.findViewById(R.id.tv_next).performClick();
		StandIn.await(() -> shadowOf(two).peekNextStartedActivityForResult() != null);
		assertEquals("十年执业经验", me.optString("remark"));
		assertEquals(392, servedImage(me.optString("bgimg")).getHeight());
		// talent_sids holds the id of the member's single service followed by a comma.
		assertEquals(s.rows("serving", v -> v.optString("uid").equals(me.optString("id"))).get(0).optString("id") + ",", me.optString("talent_sids"));
		ApplyThree three = follow(two, ApplyThree.class);
		assertEquals("大成律所 合同审查 80 合同审查的说明 十年执业经验", text(three, R.id.tv_profession) + " " + text(three, R.id.tv_server_title) + " "
				+ text(three, R.id.tv_server_money) + " " + text(three, R.id.tv_server_content) + " " + text(three, R.id.tv_about));
		// Backing out of the preview unwinds the chain: three returns to two, two returns to one,
		// and one finishes.
		three.findViewById(R.id.iv_back).performClick();
		back(two, three);
		back(one, two);
		assertTrue(one.isFinishing());
	}

	@Test
	public void applicationAsksForRealNameFirstAndForAnUploadedBackground() {
		JSONObject me = login();
		ApplyOne one = open(ApplyOne.class, null);
		StandIn.await(() -> text(one, R.id.atv_phone).equals(me.optString("account")));
		type(one, R.id.aet_profession, "大成律所");
		one.findViewById(R.id.tv_next).performClick();
		// Without a real name, step one stops with a toast and saves no profession.
		awaitToast("请先实名认证");
		assertEquals("", me.optString("profession"));
		// An empty bgimg makes step two require an uploaded picture, so leaving it stops with
		// "请上传图片" and saves no remark.
		StandInServer.set(me, "realname", "林雨", "adept", "合同纠纷", "bgimg", "");
		service(me, "合同审查", true);
		ApplyOne again = open(ApplyOne.class, null);
		StandIn.await(() -> text(again, R.id.tv_username).equals("林雨"));
		type(again, R.id.aet_profession, "大成律所");
		type(again, R.id.aet_title, "合伙人");
		again.findViewById(R.id.tv_next).performClick();
		StandIn.await(() -> shadowOf(again).peekNextStartedActivityForResult() != null);
		ApplyTwo two = follow(again, ApplyTwo.class);
		type(two, R.id.et_remark, "十年执业经验");
		two.findViewById(R.id.tv_next).performClick();
		awaitToast("请上传图片");
		assertEquals("", me.optString("remark"));
	}
}

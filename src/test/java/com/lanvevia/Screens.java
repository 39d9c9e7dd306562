package com.lanvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests do on the app's screens: find, read, type, tap, follow the screens started, fake the device's data. */
public final class Screens {
	private Screens() {
	}

	// ---- screens ----

	/** Builds the screen as Android starts it with the intent (null: a plain one). */
	public static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() takes the screen through create, start, resume and visible, so its views and
		// first loads are in place when it is handed out.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The next screen the app started (Robolectric hands out the latest first), without waiting. */
	public static Intent started() {
		// Each call takes the intent off the list, so a second call sees the next one; null when
		// none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next screen the app started, which must be of this class. */
	public static Intent started(Class<?> c) {
		return of(c, started());
	}

	private static Intent of(Class<?> c, Intent i) {
		// A null intent fails here with a NullPointerException, not an assertion.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Waits until the app has started a screen, lets the answers on their way arrive, then takes the next one. */
	public static Intent awaitStarted() {
		// Only peeks, so the intent stays on the list for started() to take.
		StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return started();
	}

	/** Waits for the next screen the app starts, which must be of this class. */
	public static Intent awaitStarted(Class<?> c) {
		return of(c, awaitStarted());
	}

	/** The message of the AlertDialog screen the app opens for a refusal. */
	public static String refusal() {
		// The refusal text travels in the "msg" extra of that screen's intent.
		return awaitStarted(com.lanvevia.activity.msg.hx.activity.AlertDialog.class).getStringExtra("msg");
	}

	/** Takes every started screen off the list; answers the last one taken of that class (any when null), or null. */
	public static Intent lastStarted(Class<?> c) {
		Intent found = null;
		// Drains the whole list, so later started() calls see only screens started after this one.
		for (Intent i; (i = started()) != null;) {
			// An intent with no component matches only when c is null.
			if (c == null || i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
				found = i;
			}
		}
		return found;
	}

	/** Takes every started screen off the list; answers the last one taken, or null. */
	public static Intent lastStarted() {
		return lastStarted(null);
	}

	/** Hands a finished screen's result back to the one that started it with that intent. */
	public static void returnTo(Activity caller, Intent started, Activity done) {
		// Only a finishing screen has a final result code and intent to hand back.
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	// ---- views ----

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The shown view with that text inside v, or null. */
	public static View withText(View v, String text) {
		// contentEquals compares the shown CharSequence, which may be styled, with the plain
		// string.
		return first(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
	}

	/** The first shown view in the tree that matches, or null. */
	public static View first(View v, Predicate<View> match) {
		// An invisible or gone view hides its whole subtree, even children marked visible.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (match.test(v)) {
			return v;
		}
		// Depth-first in child order, so the earliest match in the tree wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view with that id without waiting for the app's answers. */
	public static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Taps the view, then lets the app's answers arrive; answers whether the view handled the tap. */
	public static boolean click(View v) {
		boolean handled = v.performClick();
		StandIn.settle();
		return handled;
	}

	public static boolean click(View root, int id) {
		return click(root.findViewById(id));
	}

	public static boolean click(Activity a, int id) {
		return click(a.getWindow().getDecorView(), id);
	}

	/** The text of the latest toast, or null. */
	public static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	/** Taps a button of the dialog opened last. */
	public static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Runs what the tap queued on the main thread, such as the dialog's listener, before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the progress dialog of an upload to close. */
	public static void awaitUpload() {
		// Fails with a NullPointerException if no dialog was ever shown.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The window shown last (a dialog or a popup). */
	public static View top() {
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		// Throws IndexOutOfBoundsException when no window is shown at all.
		return views.get(views.size() - 1);
	}

	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The saved preference of the logged-in member, or "". */
	public static String prefs(String key) {
		// Mode 0 is MODE_PRIVATE; the file name must match the one the app writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("lanvevia", 0).getString(key, "");
	}

	// ---- lists ----

	/** The list a view is; a pull-to-refresh list's own. */
	public static ListView list(View v) {
		// Any view that is not a pull-to-refresh list must already be a ListView, or the cast
		// fails.
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	public static ListView list(Activity a, int id) {
		return list(a.findViewById(id));
	}

	/** The view of the adapter's row at that position (headers count). */
	public static View row(AdapterView<?> list, int position) {
		// No view is offered for reuse, so the adapter builds a fresh row; changes made to it are
		// not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The view of row i after the list's headers. */
	public static View item(ListView lv, int i) {
		return row(lv, i + lv.getHeaderViewsCount());
	}

	/** The texts a list shows in the view "id" of each row after the headers. */
	public static List<String> rows(ListView lv, int id) {
		List<String> l = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		// A list with no adapter yet gives an empty list rather than failing.
		for (int i = lv.getHeaderViewsCount(); a != null && i < a.getCount(); i++)
			l.add(((TextView) a.getView(i, null, lv).findViewById(id)).getText().toString());
		return l;
	}

	public static void awaitRows(ListView lv, int id, String... want) {
		// Keeps waiting until the texts match exactly and in the same order.
		StandIn.await(() -> rows(lv, id).equals(Arrays.asList(want)));
	}

	// ---- pictures ----

	/** A PNG file of that size, as a camera or the gallery leaves one. */
	public static File png(int width, int height) throws IOException {
		// The file is left in the temp directory; nothing here deletes it.
		File f = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so quality 100 has no effect; a new ARGB_8888 bitmap is all
			// transparent pixels.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Hands the files back to the screen as the photo picker it started answers. */
	public static void givePhotos(Activity a, Intent picker, String... paths) {
		ArrayList<PhotoModel> photos = new ArrayList<>();
		for (String p : paths) {
			photos.add(new PhotoModel(p));
		}
		// The result carries the PhotoModel list in the "photos" extra, with RESULT_OK.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
	}

	/** Picks the files in the photo picker the screen opened last for a result. */
	public static void pickPhotos(Activity a, String... paths) {
		// Takes the next started-for-result intent; it must be the photo picker's.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PhotoSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		givePhotos(a, pick.intent, paths);
	}

	// ---- the device's content ----

	/** A content provider of the device that answers nothing; a fake overrides what the app asks it. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			// true reports the provider as loaded; there is nothing to prepare.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The device's contacts, as the contacts app answers them: rows of {id, name, phone}. */
	public static class Contacts extends Provider {
		/**
		 * Set by a test before the provider is registered; being static, it stays for later tests
		 * until reset.
		 */
		static String[][] rows = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Phone lookups are told apart by URI prefix; any other URI gets the contact list.
			boolean phones = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString());
			MatrixCursor c = new MatrixCursor(phones ? new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }
					: new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME });
			// a contact's phones are asked for with the id as an argument or written into the selection
			String id = args != null ? args[0] : selection == null ? null : selection.replaceAll("\\D", "");
			// Example: a selection "contact_id = 1" strips to "1"; a contact-list query gets every
			// row's id and name, a phone query only the phone of row "1".
			for (String[] r : rows) {
				if (!phones) {
					c.addRow(new Object[] { r[0], r[1] });
				} else if (r[0].equals(id)) {
					c.addRow(new Object[] { r[2] });
				}
			}
			return c;
		}
	}
}

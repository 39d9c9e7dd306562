package com.lanvevia;

import static com.lanvevia.Screens.first;
import static com.lanvevia.Screens.withText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: runs the app as Android would, from the launcher, under Robolectric. Prints what each screen shows and
 * saves its picture under target/screens. Commands (-Dapp.clicks=a,b,... or "-" to read them from standard input):
 * "id" (or a shown text) taps the view, "id=text" types into it, "id#n" taps row n of a list, "back" presses back,
 * "drag:id|down" (up, left, right) drags across the view as a finger does,
 * "ok"/"cancel" answer the open dialog, "wait" waits for answers, "start:CLASS" starts a declared screen as
 * Android's activity manager would ("start:scheme://..." opens a link as a browser would), "broadcast:ACTION|key|value"
 * sends the broadcast the push service would, "=text" types into the first empty field. A shown web page is fetched
 * (through the proxy setting, so from the stand-in) and printed; its link's text taps the link, "js:method|arg|..."
 * calls the page's script interface. An image picker started for a result gets the first picture.
 * -Dapp.users=tel:password,... registers members at the stand-in first; -Dapp.pictures=a.png,... copies pictures
 * into the device's Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppDriver.Callers.class, AppDriver.Page.class}, application = App.class)
public class AppDriver {
	// Open screens, with the top at the front (push and peek).
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	// Screens this driver paused, so that each is paused once and resumed when it is on top again.
	private final Set<ActivityController<? extends Activity>> paused = new HashSet<>();
	// Started screen to the screen that started it for a result; the value is null otherwise.
	private final Map<Activity, Activity> starters = new HashMap<>();
	// Running number for the saved pictures.
	private int shot;
	// Toasts already printed, so show prints only new ones.
	private int toasts;

	@Test
	public void drive() throws Exception {
		System.out.println("[app] server stand-in on 127.0.0.1:" + StandIn.port());
		ShadowView.setUseRealDrawTraversals(true);// each window draws its frames, as on a device: view animations and scrolls run on them
		for (String user : System.getProperty("app.users", "").split(",")) {
			// Registers only when no standin.port is given. In "tel:pw", anything after a second
			// colon is ignored.
			if (user.contains(":") && System.getProperty("standin.port", "").isEmpty()) {
				StandIn.server().register(user.split(":")[0], user.split(":")[1]);
			}
		}
		for (String picture : System.getProperty("app.pictures", "").split(",")) {
			if (!picture.trim().isEmpty()) {
				File from = new File(picture.trim());
				File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				pictures.mkdirs();
				// Replaces an existing copy, so a second run does not fail.
				Files.copy(from.toPath(), new File(pictures, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Finds the launcher screen as the launcher does; the first match is used, and get(0)
		// throws if the manifest declares none.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
		System.out.println("[app] application=" + RuntimeEnvironment.getApplication().getClass().getName()
				+ " launcher=" + found.get(0).activityInfo.name);
		open(main);
		// Shows the first screen before any command runs.
		follow();
		String clicks = System.getProperty("app.clicks", "");
		if ("-".equals(clicks)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			System.out.println("[app] type commands, one a line; an empty line ends");
			// Stops at the end of input or at an empty line.
			for (String line; (line = in.readLine()) != null && !line.trim().isEmpty();) {
				step(line.trim());
			}
		} else {
			for (String c : clicks.split(",")) {
				if (!c.trim().isEmpty()) {
					step(c.trim());
				}
			}
		}
		System.out.println("[app] end");
	}

	private void step(String command) throws Exception {
		System.out.println("[app] > " + command);
		Activity a = top();
		// Dialog and pop-up are read before the command, so back and taps go to the topmost
		// window: dialog, then pop-up, then screen.
		Dialog dialog = dialog(a);
		boolean dialogOpen = dialog != null;
		PopupWindow popup = popup(a);
		if ("back".equals(command)) {
			if (dialogOpen) {
				dialog.dismiss();
			} else if (popup != null && popup.isFocusable()) {// a pop-up that takes focus takes the back key
				popup.dismiss();
			} else {
				a.onBackPressed();
			}
		} else if (command.startsWith("start:")) {
			String target = command.substring(6);// a link goes through the manifest's intent filters, as from a browser
			open(target.contains("://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(target)) : new Intent().setClassName(a, target));
		} else if (command.startsWith("broadcast:")) {
			// A limit of 3 lets the value contain '|'. Without key and value, no extra is put.
			String[] b = command.substring(10).split("\\|", 3);
			Intent push = new Intent(b[0]).addCategory(RuntimeEnvironment.getApplication().getPackageName());
			RuntimeEnvironment.getApplication().sendBroadcast(b.length == 3 ? push.putExtra(b[1], b[2]) : push);
		} else if ("wait".equals(command)) {
			StandIn.settle();
			// Runs 3 seconds of main-looper time, so delayed posts and animations run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		} else if (command.startsWith("js:")) {
			// A limit of -1 keeps trailing empty arguments, so "js:m|" calls m with one empty
			// string.
			script(a, command.substring(3).split("\\|", -1));
		} else if (("ok".equals(command) || "cancel".equals(command)) && dialog instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) dialog).getButton("ok".equals(command) ? Dialog.BUTTON_POSITIVE
					: Dialog.BUTTON_NEGATIVE).performClick();
		} else {
			boolean drag = command.startsWith("drag:");
			// The name is the text before the first '=' or '#'; for a drag, it is the text between
			// "drag:" and '|'.
			String name = drag ? command.substring(5).split("\\|")[0] : command.split("[=#]")[0];
			View v = dialogOpen ? find(dialog.getWindow().getDecorView(), name) : null;// the window on top first
			if (v == null && popup != null) {
				v = find(popup.getContentView(), name);
			}
			WebView web = web(a.getWindow().getDecorView());
			// A page link is tried only when no dialog or pop-up view matched, and never for a
			// drag.
			String href = v == null && web != null && !drag ? ((Page) Shadow.extract(web)).href(name) : null;
			if (href != null) {// a tap on the page's link, which the screen's client may take
				WebViewClient client = shadowOf(web).getWebViewClient();
				System.out.println("[app] link " + href);
				// If the client returns true, the screen took the link; otherwise the WebView
				// loads it, and follow fetches it.
				if (client == null || !client.shouldOverrideUrlLoading(web, href)) {
					web.loadUrl(href);
				}
				follow();
				return;
			}
			if (v == null) {
				v = find(a.getWindow().getDecorView(), name);
			}
			if (v == null) {
				System.out.println("[app] no view @id/" + name + " or with that text on this screen");
				return;
			}
			// Without '|', the direction is the whole command, which matches no direction, so the
			// finger does not move. For '=' the view must be an EditText, or the cast throws.
			if (drag) {
				drag(v, command.substring(command.indexOf('|') + 1));
			} else if (command.contains("=")) {
				((EditText) v).setText(command.substring(command.indexOf('=') + 1));
			} else if (command.contains("#")) {
				AdapterView<?> list = list(v);
				int n = Integer.parseInt(command.substring(command.indexOf('#') + 1));
				// Row n counts header rows, so on an XListView "#0" is the refresh header. The row
				// view passed is a fresh one from the adapter.
				list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
			} else {
				// Climbs to the nearest clickable ancestor; if there is none, the top view gets
				// the click.
				while (!v.isClickable() && v.getParent() instanceof View) {
					v = (View) v.getParent();// a touch goes to the nearest view that takes it
				}
				v.performClick();
			}
		}
		follow();
	}

	/** Lets the app answer, then follows the screens it opened or closed and shows the one on top. */
	private void follow() throws Exception {
		StandIn.settle();
		boolean changed = true;
		// Repeats until one pass changes nothing, since each step can start or finish other
		// screens.
		while (changed) {
			changed = false;
			Intent fromApp;
			while ((fromApp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				open(fromApp);
				changed = true;
			}
			for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext();) {
				ActivityController<? extends Activity> c = it.next();
				if (c.get().isFinishing()) {
					it.remove();
					// The result goes in before the caller is resumed below, as Android delivers
					// it before onResume.
					deliverResult(c.get());
					// A screen not in paused was still running, so it is paused first; the order
					// must stay pause, stop, destroy.
					if (!paused.remove(c)) {
						c.pause();
					}
					c.stop().destroy();
					changed = true;
				}
			}
			// Resumes the new top only if this driver paused it.
			if (!stack.isEmpty() && paused.remove(stack.peek())) {
				stack.peek().resume();
				changed = true;
			}
			// Fetching a page can make the screen start or finish screens, so it counts as a
			// change.
			if (!stack.isEmpty() && load(web(top().getWindow().getDecorView()))) {
				changed = true;
			}
			if (changed) {
				StandIn.settle();
			}
		}
		if (stack.isEmpty()) {
			System.out.println("[app] no screen left");
			return;
		}
		show(top());
	}

	/** Hands a finished screen's result to the screen that started it for a result. */
	private void deliverResult(Activity finished) {
		// A null caller matches no screen; a caller already gone gets no result.
		Activity caller = starters.remove(finished);
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == caller) {
				try {
					shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
							shadowOf(finished).getResultIntent());
				} catch (RuntimeException e) {
					System.out.println("[app] failed: " + e);
					e.printStackTrace(System.out);
				}
			}
		}
	}

	/** Notes the screen that calls startActivityForResult, so that the result goes back to it, as Android does. */
	@Implements(Instrumentation.class)
	public static class Callers extends ShadowInstrumentation {
		/**
		 * Keyed by the Intent object itself rather than equals, so equal intents from different
		 * screens stay apart.
		 */
		static final Map<Intent, Activity> CALLERS = new IdentityHashMap<>();

		@Implementation
		@Override
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
				Activity target, Intent intent, int requestCode, Bundle options) {
			// Plain startActivity passes -1; only calls for a result are noted.
			if (requestCode >= 0) {
				CALLERS.put(intent, target);
			}
			return super.execStartActivity(who, thread, token, target, intent, requestCode, options);
		}
	}

	/** The host's WebView draws nothing; this one keeps what it was asked to load, and the page the start fetched. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		/**
		 * pending is the url that load still has to fetch; title and text come from the last page
		 * fetched.
		 */
		String pending, title, text;
		byte[] body;
		/**
		 * True when pending comes from goBack, so load does not push it onto the history again.
		 */
		boolean back;
		final List<String[]> links = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// Script urls are only printed; they leave pending and the history alone.
			if (url.startsWith("javascript:")) {// a script call into the page, which has no script here
				System.out.println("[app] page receives " + (url.length() > 80 ? url.substring(0, 80) + "…" : url));
			} else {
				// A new load clears any post body, so postUrl must set its body after this call.
				pending = url;
				body = null;
				back = false;
			}
		}

		@Implementation
		@Override
		protected void goBack() {
			if (canGoBack()) {// the page before, from the history that each load added to
				super.goBack();
				// pending becomes the entry that the history now points at.
				pending = getOriginalUrl();
				body = null;
				back = true;
			}
		}

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			// loadUrl comes first, because it clears body.
			loadUrl(url);
			body = postData;
		}

		@Implementation
		@Override
		protected String getTitle() {
			return title != null ? title : super.getTitle();
		}

		/**
		 * The first link whose text is exactly linkText; null if none is.
		 */
		String href(String linkText) {
			for (String[] link : links) {
				if (link[0].equals(linkText)) {
					return link[1];
				}
			}
			return null;
		}
	}

	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
	// Only double-quoted hrefs on tags that begin "<a " are seen; DOTALL lets links span lines.
	private static final Pattern LINK = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);

	/** Fetches the page a shown WebView was asked for, as the WebView would, and tells the screen's client it loaded. */
	private static boolean load(WebView web) throws Exception {
		Page p = web == null ? null : Shadow.extract(web);
		if (p == null || p.pending == null) {
			return false;
		}
		String url = p.pending, html;
		// Cleared before fetching, so each request is fetched once.
		p.pending = null;
		if (!p.back) {
			// A back load is already in the history.
			p.pushEntryToHistory(url);
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (p.body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(p.body);
				}
			}
			// At 400 and above the error body is read, so the server's error page shows.
			html = new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A failure becomes a page titled with the url, whose text is the exception.
			html = "<title>" + url + "</title>" + e;// the WebView's error page
		}
		Matcher t = TITLE.matcher(html);
		p.title = t.find() ? unescape(t.group(1)) : url;
		p.links.clear();
		for (Matcher m = LINK.matcher(html); m.find();) {
			String href = unescape(m.group(1));
			p.links.add(new String[] {unescape(m.group(2).replaceAll("<[^>]+>", "")), href.contains(":") ? href : URI.create(url).resolve(href).toString()});
		}
		// Drops head and title, turns every tag into a line break, and collapses whitespace runs
		// around breaks into one line break.
		p.text = unescape(html.replaceAll("(?s)<head>.*?</head>|<title>.*?</title>", "").replaceAll("<[^>]+>", "\n")).replaceAll("\\s*\n\\s*", "\n").trim();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Told only after title, links and text are set, so the screen sees the new title.
		if (client != null) {
			client.onPageFinished(web, url);
		}
		return true;
	}

	private static String unescape(String html) {
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
		return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/** Calls the page's script interface as the page's script would: method|arg|... */
	private static void script(Activity a, String[] call) throws Exception {
		WebView web = web(a.getWindow().getDecorView());
		Object bridge = web == null ? null : shadowOf(web).getJavascriptInterface("gph_oppo_js");
		for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
			// Matches name, argument count and the annotation; the first match wins.
			if (m.getName().equals(call[0]) && m.getParameterCount() == call.length - 1 && m.isAnnotationPresent(JavascriptInterface.class)) {
				Object[] args = new Object[call.length - 1];
				for (int i = 0; i < args.length; i++) {
					// Only int parameters are converted, and a non-number throws. All other
					// parameters get the text.
					args[i] = m.getParameterTypes()[i] == int.class ? (Object) Integer.valueOf(call[i + 1]) : call[i + 1];
				}
				System.out.println("[app] script interface answers " + m.invoke(bridge, args));
				return;
			}
		}
		System.out.println("[app] no page here offers the script interface gph_oppo_js." + call[0]);
	}

	private void open(Intent intent) throws Exception {
		if (intent.getType() != null && intent.getType().startsWith("image/") && (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
				|| Intent.ACTION_GET_CONTENT.equals(intent.getAction()))) {
			// the system's document picker: the first of the device's pictures, or cancelled when there is none
			File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
			// The first file from listFiles, whose order is not sorted.
			boolean picked = pictures != null && pictures.length > 0;
			System.out.println("[app] document picker: " + (picked ? pictures[0] : "nothing to pick, cancelled"));
			shadowOf(Callers.CALLERS.remove(intent)).receiveResult(intent, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
					picked ? new Intent().setData(Uri.fromFile(pictures[0])) : null);
			return;
		}
		// An explicit component is used as it is; otherwise the first matching screen in the
		// manifest is used.
		String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (cls == null) {
			List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
			if (r.isEmpty()) {
				System.out.println("[app] nothing here handles " + intent);
				return;
			}
			cls = r.get(0).activityInfo.name;
		}
		System.out.println("[app] open " + cls);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
		// add returns false if the top is already paused, so it is never paused twice.
		if (!stack.isEmpty() && paused.add(stack.peek())) {
			stack.peek().pause();
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// Finishes every screen below; follow then removes them. The new screen is pushed
			// afterwards, so it stays.
			stack.forEach(below -> below.get().finish());// a new task replaces the screens beneath, as Android does
		}
		// Looked up before the push; the caller is recorded for the new top right after setup
		// (create, start, resume).
		Activity caller = Callers.CALLERS.remove(intent);
		stack.push(Robolectric.buildActivity(c, intent).setup());
		starters.put(top(), caller);
	}

	private Activity top() {
		return stack.peek().get();
	}

	private void show(Activity a) throws Exception {
		System.out.println("[app] ==== " + a.getClass().getName());
		View root = a.getWindow().getDecorView();
		print(root, "  ");
		Dialog d = dialog(a);
		if (d != null) {
			System.out.println("[app] dialog:");
			print(d.getWindow().getDecorView(), "  ");
		}
		PopupWindow popup = popup(a);
		if (popup != null) {
			System.out.println("[app] pop-up:");
			print(popup.getContentView(), "  ");
		}
		// Only the text of the latest toast is printed, even if several were shown since the last
		// screen.
		if (ShadowToast.shownToastCount() > toasts) {// a toast showed, also one that repeats the last text
			toasts = ShadowToast.shownToastCount();
			System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		// A picture is saved only once the window has a size; files are numbered, as in
		// "03-<screen>.png".
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			File f = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("[app] picture " + f);
		}
	}

	/** The dialog on top of this screen: the last one shown over it that still shows. */
	private static Dialog dialog(Activity a) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// From the last shown backwards; dialogs of other screens are skipped.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && screen(shown.get(i).getContext()) == a) {
				return shown.get(i);
			}
		}
		return null;
	}

	/** Drags across the middle of the view as a finger does, through its window, and lets a fling or spring-back run. */
	private static void drag(View v, String direction) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		float dx = "left".equals(direction) ? -1 : "right".equals(direction) ? 1 : 0, dy = "up".equals(direction) ? -1 : "down".equals(direction) ? 1 : 0;
		// The finger travels 3/4 of the view's size through its middle. For a view 400 tall, "up"
		// goes from centre + 150 to centre - 150.
		dx *= v.getWidth() * 3 / 8f;
		dy *= v.getHeight() * 3 / 8f;
		long down = SystemClock.uptimeMillis();
		// Eleven events: down, nine moves and up, 10 ms apart. i / 5 puts the finger at the centre
		// halfway.
		for (int i = 0; i <= 10; i++) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, x - dx + dx * i / 5, y - dy + dy * i / 5, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			// Sent through the root, so parents can intercept as they would for a finger.
			v.getRootView().dispatchTouchEvent(e);
			e.recycle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Lets a fling or spring-back finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/** The pop-up open over this screen; one whose screen has closed is gone, as on a device. */
	private static PopupWindow popup(Activity a) {
		// Only the latest pop-up is known, so an older one that still shows is not found.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() && screen(p.getContentView().getContext()) == a ? p : null;
	}

	/** The screen a window's context belongs to. */
	private static Context screen(Context c) {
		// Unwraps theme wrappers up to the Activity. A chain without one ends at a base context,
		// which never equals a screen.
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c;
	}

	private static void print(View v, String indent) {
		// Invisible and gone views are skipped together with everything inside them.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		// View.NO_ID is -1; generated ids without a resource name print as a number.
		if (v.getId() > 0) {
			try {
				line.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException noName) {
				line.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			line.append(" \"").append(t).append('"');
			if (t.length() == 0 && ((TextView) v).getHint() != null) {
				line.append(" hint \"").append(((TextView) v).getHint()).append('"');
			}
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() == null) {
			line.append(" (no image)");
		}
		// Only views with an id or text get a line; children of the others keep the same indent.
		boolean named = v.getId() > 0 || v instanceof TextView;
		if (named) {
			System.out.println(line);
		}
		Page page = v instanceof WebView ? Shadow.extract(v) : null;
		if (page != null && page.text != null) {
			for (String text : page.text.split("\n")) {
				System.out.println(indent + "  | " + text);
			}
			for (String[] link : page.links) {
				System.out.println(indent + "  link \"" + link[0] + "\" " + link[1]);
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), named ? indent + "  " : indent);
			}
		}
	}

	/** The list a view is, or the first list inside it (a pull-to-refresh list holds its own). */
	private static AdapterView<?> list(View v) {
		if (v instanceof AdapterView) {
			return (AdapterView<?>) v;
		}
		// Depth first; the first list found wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> inner = list(((ViewGroup) v).getChildAt(i));
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/** The view with that id name, else the shown view with that text; no name: the first empty field. */
	private static View find(View root, String idName) {
		// getIdentifier gives 0 for an unknown name. A known id that is not on this screen gives
		// null, without falling back to text.
		int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
		return id != 0 ? root.findViewById(id)
				: idName.isEmpty() ? first(root, x -> x instanceof EditText && ((EditText) x).length() == 0) : withText(root, idName);
	}

	private static WebView web(View root) {
		// The first WebView in the tree, or null.
		return (WebView) first(root, x -> x instanceof WebView);
	}

}

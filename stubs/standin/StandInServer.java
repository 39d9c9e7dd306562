// Stand-in for the app's own backend, which can't be had: a small HTTP server on 127.0.0.1 (JDK httpserver,
// org.json), data kept in memory. The app reaches it through http.proxyHost/http.proxyPort. This file is the core:
// request parsing, path normalising (api.md §0.1), the envelope {status, message, info_data}, sessions, SMS codes,
// uploads served back as images, a generic in-memory store and shared helpers; area classes add the routes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final String NOT_LOGGED_IN = "帐号未登录", EXPIRED = "你的token已过期";
	public static final int PAGE_SIZE = 10;
	private static final Pattern IMG = Pattern.compile("([0-9a-f]{40})(-avatar|-activity|-small)?");

	public interface Handler { Object handle(Req r) throws Exception; }
	public interface View { Object of(JSONObject row) throws Exception; }

	/** Refusal: answered as status "0" with this message. */
	public static class Fail extends RuntimeException {
		public Fail(String m) { super(m); }
	}

	/** A reply sent as it is (upload answers, image bytes, web pages). */
	public static class Raw {
		final int code; final String type; final byte[] body;
		public Raw(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
		public Raw(String type, String body) { this(200, type, body.getBytes(StandardCharsets.UTF_8)); }
	}

	/** One request: normalised path, merged params (query + form or multipart), uploaded files. */
	public static class Req {
		public final StandInServer s;
		public String method, path, msg = "";
		public boolean prefixed;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();
		Req(StandInServer s) { this.s = s; }
		public String p(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }
		public boolean has(String k) { return !p(k).isEmpty(); }
		public int i(String k, int d) { try { return Integer.parseInt(p(k)); } catch (NumberFormatException e) { return d; } }
		public double d(String k) { try { return Double.parseDouble(p(k)); } catch (NumberFormatException e) { return 0; } }
		public String need(String k, String m) { if (!has(k)) throw new Fail(m); return p(k); }
		/** Caller's uid, or null when no known token came. */
		public String optUid() { return s.tokens.get(p("token")); }
		public String uid() {
			String t = p("token");
			if (t.isEmpty() || t.equals("0")) throw new Fail(NOT_LOGGED_IN);
			String u = s.tokens.get(t);
			if (u == null) throw new Fail(EXPIRED);
			return u;
		}
		public JSONObject me() { return s.user(uid()); }
	}

	private HttpServer http;
	private final Map<String, Handler> routes = new HashMap<>();
	private final Map<String, List<JSONObject>> tables = new HashMap<>();
	private final Map<String, Integer> seqs = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	private final Map<String, String> sms = new HashMap<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	/** What a member without a photo shows, as a server's default avatar: a plain grey picture served here. */
	final String defaultAvatar = "http://images.example/" + store(greyPicture());
	private final Random random = new Random();

	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer();
		AuthApi.register(s); MemberApi.register(s); GroupApi.register(s); ActivityApi.register(s);
		ArticleApi.register(s); ConsultApi.register(s); SayApi.register(s); BoutiqueApi.register(s);
		ServingApi.register(s); AccountApi.register(s); UtilsApi.register(s); VerifyApi.register(s);
		WebPages.register(s);
		s.route("", s::upload);
		MemberApi.samples(s);
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::serve);
		s.http.start();
		return s;
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	public static void main(String[] args) throws Exception {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.port());
		Thread.currentThread().join();
	}

	/** Registers a handler for a normalised path (lower case, no "api/" prefix; "api/x" = family A only). */
	public void route(String path, Handler h) { routes.put(path.toLowerCase(Locale.ROOT), h); }

	private void serve(HttpExchange ex) throws IOException {
		Object res;
		Req r = new Req(this);
		try {
			parse(ex, r);
			synchronized (this) { res = dispatch(r); }
		} catch (Fail f) {
			res = envelope("0", f.getMessage(), "");
		} catch (Exception e) {
			e.printStackTrace();
			res = envelope("0", String.valueOf(e.getMessage()), "");
		}
		if (!(res instanceof Raw)) res = envelope("1", r.msg, res == null ? "" : res);
		Raw raw = (Raw) res;
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(raw.code, raw.body.length == 0 ? -1 : raw.body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(raw.body); }
	}

	private static Raw envelope(String status, String message, Object info) {
		return new Raw("application/json; charset=utf-8", o("status", status, "message", message, "info_data", info).toString());
	}

	private void parse(HttpExchange ex, Req r) throws IOException {
		URI u = ex.getRequestURI();
		r.method = ex.getRequestMethod();
		form(r.params, u.getRawQuery(), true);
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(r, body, ct);
		else form(r.params, new String(body, StandardCharsets.UTF_8), false);
		String p = (u.getPath() == null ? "" : u.getPath()).replaceAll("/+", "/").replaceAll("^/", "");
		if (p.regionMatches(true, 0, "api/", 0, 4)) { p = p.substring(4); r.prefixed = true; }
		r.path = p.replaceAll("/$", "");
	}

	/** Form or query text; a bare key counts as "". In a query a value may carry ThinkPHP pairs after "/". */
	private static void form(Map<String, String> m, String s, boolean query) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			String k = dec(eq < 0 ? kv : kv.substring(0, eq)).trim(), v = eq < 0 ? "" : dec(kv.substring(eq + 1));
			if (query && v.contains("/")) {
				String[] seg = v.split("/");
				v = seg[0];
				pairs(m, Arrays.copyOfRange(seg, 1, seg.length));
			}
			m.put(k, v);
		}
	}

	private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

	/** ThinkPHP-style path params: /key/value/...; an odd leading segment is the "id". */
	private static void pairs(Map<String, String> m, String[] seg) {
		int i = 0;
		if (seg.length % 2 == 1) m.put("id", dec(seg[i++]));
		for (; i + 1 < seg.length; i += 2) m.put(dec(seg[i]), dec(seg[i + 1]));
	}

	private static void multipart(Req r, byte[] b, String ct) {
		byte[] bd = ("--" + ct.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, bd, 0);
		while (pos >= 0) {
			int start = pos + bd.length + 2, next = indexOf(b, bd, start), hEnd = indexOf(b, crlf2, start);
			if (next < 0 || hEnd < 0 || hEnd > next) break;
			String head = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, hEnd + 4, Math.max(hEnd + 4, next - 2));
			Matcher m = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
			String name = m.find() ? m.group(1) : "";
			if (head.toLowerCase(Locale.ROOT).contains("filename=")) r.files.put(name, data);
			else r.params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
			return i;
		}
		return -1;
	}

	private Object dispatch(Req r) throws Exception {
		Matcher img = IMG.matcher(r.path);
		if (img.matches() && uploads.containsKey(img.group(1))) {
			byte[] d = uploads.get(img.group(1));
			return new Raw(200, d.length > 3 && d[1] == 'P' && d[2] == 'N' ? "image/png" : "image/jpeg", d);
		}
		String key = r.path.toLowerCase(Locale.ROOT);
		Handler h = r.prefixed ? routes.get("api/" + key) : null;
		if (h == null) h = routes.get(key);
		String[] seg = r.path.split("/");
		for (int n = seg.length - 1; h == null && n > 0; n--) {
			h = routes.get(String.join("/", Arrays.copyOf(seg, n)).toLowerCase(Locale.ROOT));
			if (h != null) pairs(r.params, Arrays.copyOfRange(seg, n, seg.length));
		}
		if (h == null) return new Raw(404, "application/json; charset=utf-8", envelope("0", "接口不存在", "").body);
		return h.handle(r);
	}

	/** The Qiniu replacement's multipart post (token, key, file): stores the bytes under their SHA-1. */
	private Object upload(Req r) throws Exception {
		if (r.files.isEmpty()) return WebPages.home(r);
		// This stub never checks the upload token: a multipart post without one is stored like any
		// other, while the real Qiniu upload service refuses a post that lacks a valid token.
		String hash = store(r.files.containsKey("file") ? r.files.get("file") : r.files.values().iterator().next());
		return new Raw("application/json", o("hash", hash, "key", r.has("key") ? r.p("key") : hash).toString());
	}

	/** Keeps the bytes to serve under their SHA-1; answers it. */
	private String store(byte[] data) {
		StringBuilder hash = new StringBuilder();
		try {
			for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) hash.append(String.format("%02x", x));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		uploads.put(hash.toString(), data);
		return hash.toString();
	}

	private static byte[] greyPicture() {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	// ---- users, sessions, SMS --------------------------------------------------------------------------------

	public String sendSms(String tel) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		sms.put(tel, code);
		System.out.println("[stand-in] SMS code for " + tel + ": " + code);
		return code;
	}

	public String lastSmsCode(String tel) { return sms.get(tel); }

	public void checkSms(String tel, String code) {
		if (code.isEmpty()) throw new Fail("请输入验证码");
		if (!code.equals(sms.get(tel))) throw new Fail("验证码错误");
		sms.remove(tel);
	}

	public JSONObject user(String uid) { return find("user", uid); }

	public JSONObject userByTel(String tel) {
		for (JSONObject u : table("user")) if (u.optString("account").equals(tel)) return u;
		return null;
	}

	/** Creates a member with phone and password (register step 1). */
	public JSONObject register(String tel, String password) {
		if (tel.isEmpty()) throw new Fail("请输入手机号");
		if (password.length() < 6) throw new Fail("密码不能少于6位");
		if (userByTel(tel) != null) throw new Fail("该手机号已注册");
		JSONObject u = add("user", o("account", tel, "password", password, "username", "用户" + tel.substring(Math.max(0, tel.length() - 4)),
				"gender", "1", "avatar_img", defaultAvatar, "m_level", "0", "realstatus", "0", "permtype", "1", "profession", "", "interest", "",
				"resource", "", "inprovince", "", "incity", "", "remark", "", "adept", "", "aid", "", "apid", "", "adept_remark", "",
				"bgimg", "", "employer", "", "realname", "", "bind_phone", tel, "third_party", o("qq", false, "wx", false, "wb", false),
				"balance", "0.00", "lat", "", "lng", "", "score", "0", "talent", "0", "msgset", "1,1,1,1",
				"easemob_pass", Long.toHexString(random.nextLong())));
		set(u, "uid", u.optString("id"));
		return u;
	}

	/** Checks phone and password; answers a new session token. */
	public String login(String tel, String password) {
		if (tel.isEmpty()) throw new Fail("请输入手机号");
		if (password.isEmpty()) throw new Fail("请输入密码");
		JSONObject u = userByTel(tel);
		if (u == null) throw new Fail("该账号不存在");
		if (!u.optString("password").equals(password)) throw new Fail("密码错误");
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u.optString("id"));
		return t;
	}

	/** Leaves a message for a member (read by the message centre). */
	public void notify(String to, String type, String target, String text, String from) {
		if (!to.equals(from)) add("msg", o("uid", to, "type", type, "target_id", target, "content", text, "from_uid", from));
	}

	// ---- follows ------------------------------------------------------------------------------------------------

	public boolean follows(String uid, String fid) {
		return uid != null && !rows("follow", f -> f.optString("uid").equals(uid) && f.optString("fid").equals(fid)).isEmpty();
	}

	/** uids that uid follows (fans=false) or that follow uid (fans=true). */
	public List<String> followList(String uid, boolean fans) {
		List<String> l = new ArrayList<>();
		for (JSONObject f : table("follow"))
			if (f.optString(fans ? "fid" : "uid").equals(uid)) l.add(f.optString(fans ? "uid" : "fid"));
		return l;
	}

	/** A member as the people lists show one (AddressBook, LinkManBean, SelectPersonS, ConsultJoinBean, ...). */
	public JSONObject person(String uid, String viewer) {
		JSONObject u = user(uid);
		if (u == null) u = new JSONObject();
		boolean f = follows(viewer, uid);
		return o("id", uid, "uid", uid, "username", u.optString("username"), "account", u.optString("account"),
				"phone", u.optString("bind_phone"), "bind_phone", u.optString("bind_phone"), "addrname", "",
				"avatar_img", u.optString("avatar_img"), "gender", u.optString("gender"), "m_level", u.optString("m_level"),
				"profession", u.optString("profession"), "inprovince", u.optString("inprovince"), "incity", u.optString("incity"),
				"interest", u.optString("interest"), "resource", u.optString("resource"), "remark", u.optString("remark"),
				"adept", u.optString("adept"), "bgimg", u.optString("bgimg"), "score", u.optString("score"), "medal", "",
				"realstatus", "1".equals(u.optString("realstatus")), "talent", "1".equals(u.optString("talent")), "tag_talent", "",
				"in_contacts", false, "common_count", "0", "distance", "", "is_follow", f, "is_followed", f, "isAttention", f,
				"isMe", uid.equals(viewer), "mutual", f && follows(uid, viewer) ? "1" : "0", "remak", "", "last_type", "",
				"last_text", "");
	}

	/** Puts the author fields content rows carry (all strings). */
	public JSONObject author(JSONObject out, String uid) {
		JSONObject u = user(uid);
		if (u == null) u = new JSONObject();
		for (String k : new String[] {"username", "avatar_img", "m_level", "gender", "profession", "inprovince"}) set(out, k, u.optString(k));
		return set(out, "uid", uid);
	}

	// ---- wallet ---------------------------------------------------------------------------------------------------

	/** Adds (or with a negative amount takes) money from a member's balance and records it in the details. */
	public void money(String uid, double amount, String reason) {
		JSONObject u = user(uid);
		double b = u.optDouble("balance", 0) + amount;
		if (b < -0.001) throw new Fail("余额不足");
		set(u, "balance", fee(b));
		add("money", o("uid", uid, "type", amount < 0 ? "2" : "1", "diffprice", fee(Math.abs(amount)), "reason", reason));
	}

	// ---- generic store --------------------------------------------------------------------------------------------

	public List<JSONObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

	/** Stores a row with the table's next "id" and a "dateline" (epoch seconds) unless given. */
	public JSONObject add(String table, JSONObject row) {
		set(row, "id", String.valueOf(seqs.merge(table, 1, Integer::sum)));
		if (!row.has("dateline")) set(row, "dateline", now());
		table(table).add(row);
		return row;
	}

	public JSONObject find(String table, String id) {
		for (JSONObject o : table(table)) if (o.optString("id").equals(id)) return o;
		return null;
	}

	public JSONObject get(String table, String id, String missing) {
		JSONObject o = find(table, id);
		if (o == null) throw new Fail(missing);
		return o;
	}

	/** Matching rows, newest first. */
	public List<JSONObject> rows(String table, Predicate<JSONObject> f) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : table(table)) if (f.test(o)) l.add(0, o);
		return l;
	}

	/** One page (param "page", from 1, 10 a page) of rows through a view; an empty array = no more. */
	public static JSONArray page(Req r, List<JSONObject> rows, View v) throws Exception {
		JSONArray a = new JSONArray();
		int from = (Math.max(1, r.i("page", 1)) - 1) * PAGE_SIZE;
		for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++) a.put(v.of(rows.get(i)));
		return a;
	}

	public static JSONArray all(List<JSONObject> rows, View v) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : rows) a.put(v.of(o));
		return a;
	}

	// ---- small helpers --------------------------------------------------------------------------------------------

	public static JSONObject o(Object... kv) { return set(new JSONObject(), kv); }

	public static JSONObject set(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] instanceof CharSequence ? kv[i + 1].toString() : kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	public static JSONArray arr(Object... items) {
		JSONArray a = new JSONArray();
		for (Object x : items) a.put(x);
		return a;
	}

	public static long now() { return System.currentTimeMillis() / 1000; }

	public static String date(long epoch, String pattern) { return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(epoch * 1000)); }

	/** Epoch seconds of a date text such as "2016-05-01 14:00"; a bad text is refused with the message. */
	public static long time(String text, String pattern, String bad) {
		try {
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime() / 1000;
		} catch (java.text.ParseException e) {
			throw new Fail(bad);
		}
	}

	public static String fee(double v) { return String.format(Locale.ROOT, "%.2f", v); }

	public static boolean in(String csv, String item) { return Arrays.asList(csv.split(",")).contains(item); }

	/** True when the text is empty or any of the fields contains it. */
	public static boolean matches(JSONObject row, String text, String... fields) {
		if (text.isEmpty()) return true;
		for (String f : fields) if (row.optString(f).contains(text)) return true;
		return false;
	}

	public static void check(boolean ok, String message) { if (!ok) throw new Fail(message); }
}

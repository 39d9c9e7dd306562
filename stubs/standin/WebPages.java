// Stand-in for the app's own backend: the small HTML pages the web container loads (articles, services, consult
// share page, referral bonus, campaigns, about page; api.md §16). Path params come ThinkPHP style (/key/value).
package standin;

import static standin.StandInServer.*;

import org.json.JSONObject;

class WebPages {
	static void register(StandInServer s) {
		s.route("find/sdeal", r -> {
			if (r.has("value")) {
				JSONObject v = new JSONObject(r.p("value"));
				return page(v.optString("title"), "<p>" + esc(v.optString("price")) + "元</p><p>" + esc(v.optString("content")) + "</p><p>" + esc(v.optString("desc")) + "</p>");
			}
			JSONObject v = s.get("serving", r.p("id"), "服务不存在");
			set(v, "viewnum", v.optInt("viewnum") + 1);
			return page(v.optString("title"), "<p>" + esc(s.user(v.optString("uid")).optString("username")) + " · " + esc(v.optString("price")) + "元</p>"
					+ img(v.optString("cover")) + "<p>" + esc(v.optString("content")) + "</p><p>" + esc(v.optString("desc")) + "</p>");
		});
		s.route("detail", r -> {
			JSONObject c = s.get("consult", r.p("id"), "咨询不存在");
			return page(c.optString("subject"), "<p>" + esc(c.optString("advisory_fee")) + "元</p><p>" + esc(c.optString("content")) + "</p>");
		});
		s.route("action/bonus", r -> bonus(s, r));
		s.route("bonus", r -> bonus(s, r));
		s.route("doings/view", r -> {
			String c = ConsultApi.find(VerifyApi.CAMPAIGNS, r.p("id"));
			check(c != null, "活动不存在");
			return page(c.split(":")[2], c.startsWith("1:") ? "<p><a href=\"myapp://bonusShare\">推荐咨询,获得奖励</a></p>"
					: "<p><a href=\"myapp://summoned\">我要报名</a> <a href=\"myapp://summonedShare\">分享</a></p>");
		});
		s.route("portal/page/zzs", r -> page("关于知识库", "<p>分享你的专业知识,帮助更多的人。</p><p><a href=\"/\">首页</a></p>"));
		s.route("is_view", WebPages::home);
	}

	/** Site root (GET on "/", and "/is_view/true" as the web container asks for it). */
	static Object home(Req r) { return page("Lanvevia", "<p>欢迎使用</p>"); }

	/** boutique/view without type=json: the article page; its links use the scheme of the container that loads it
	 * (the web container asks with is_view, the article screen without). Only the author gets the edit link. */
	static Object intell(StandInServer s, Req r, JSONObject b) {
		StringBuilder imgs = new StringBuilder();
		for (String u : b.optString("images").split(",")) imgs.append(img(u));
		boolean web = r.has("is_view");
		String k = web ? "myapp://" : "lanvevia://", id = b.optString("id"), url = "http://www.app.example/boutique/view/id/" + id;
		String links = "<p><a href=\"" + k + "share?title=" + enc(b.optString("subject")) + "&content=" + enc(b.optString("summary")) + "&image="
				+ enc(b.optString("cover")) + "&tagurl=" + enc(url) + "\">分享</a>" + (web ? "" : " <a href=\"" + k + "donation?id=" + id + "&type=reward\">打赏</a>")
				+ (b.optString("uid").equals(r.optUid()) ? " <a href=\"" + k + "intellUpdate?id=" + id + "\">编辑</a>" : "") + "</p>";
		return page(b.optString("subject"), "<p><a href=\"" + k + "space?uid=" + b.optString("uid") + "\">" + esc(s.user(b.optString("uid")).optString("username"))
				+ "</a></p>" + imgs + "<div>" + esc(b.optString("content")) + "</div>" + links);
	}

	private static String enc(String t) { return java.net.URLEncoder.encode(t, java.nio.charset.StandardCharsets.UTF_8); }

	private static Object bonus(StandInServer s, Req r) {
		JSONObject u = s.get("user", r.p("id"), "用户不存在");
		int n = s.rows("recommend", x -> x.optString("uid").equals(u.optString("id"))).size();
		return page(u.optString("username") + "的推荐奖励", "<p>已推荐 " + n + " 次</p>");
	}

	private static String img(String url) { return url.isEmpty() ? "" : "<img src=\"" + esc(url) + "-small\"/>"; }

	private static String esc(String t) { return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

	private static Raw page(String title, String body) {
		return new Raw("text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
				+ "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>");
	}
}

// Stand-in for the app's own backend: knowledge articles ("boutique"/intell: write, edit, list, view, delete,
// submit for inclusion, authors; api.md §8). Without type=json, boutique/view answers the article's web page.
package standin;

import static standin.StandInServer.*;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

class BoutiqueApi {
	static void register(StandInServer s) {
		s.route("boutique/lists", r -> {
			String me = r.optUid();
			return page(r, s.rows("intell", b -> matches(b, r.p("keyword"), "subject", "content")
					&& (!r.has("cateid") || r.p("cateid").equals("0") || b.optString("cate_id").equals(r.p("cateid")))), b -> bean(s, b, me));
		});
		s.route("boutique/space_bou_list", r -> {
			String me = r.optUid();
			return page(r, s.rows("intell", b -> b.optString("uid").equals(r.p("uid"))), b -> bean(s, b, me));
		});
		s.route("boutique/darenList", r -> {
			List<String> ids = new ArrayList<>();
			for (JSONObject b : s.rows("intell", b -> true)) if (!ids.contains(b.optString("uid"))) ids.add(b.optString("uid"));
			JSONArray a = new JSONArray();
			for (String uid : ids) a.put(author(s, new JSONObject(), uid, r.optUid()));
			return a;
		});
		s.route("boutique/darenView", r -> {
			String me = r.optUid(), uid = r.p("uid");
			check(s.user(uid) != null, "用户不存在");
			return o("member", author(s, new JSONObject(), uid, me), "datas", all(s.rows("intell", b -> b.optString("uid").equals(uid)), b -> bean(s, b, me)));
		});
		s.route("boutique/view", r -> {
			JSONObject b = s.get("intell", r.p("id"), "文章不存在");
			if (r.p("type").equals("json")) return bean(s, b, r.optUid());
			set(b, "viewnum", b.optInt("viewnum") + 1); // one reading: the article's page is served
			return WebPages.intell(s, r, b);
		});
		s.route("boutique/post", r -> {
			JSONObject b = s.add("intell", fill(o("uid", r.uid(), "viewnum", 0, "is_access", "0", "status", "0", "reason", "", "cate_id", ""), r));
			r.msg = "发布成功";
			return o("id", b.optString("id"));
		});
		s.route("boutique/editor", r -> {
			JSONObject b = own(s, r);
			fill(b, r);
			r.msg = "修改成功";
			return o("id", b.optString("id"));
		});
		s.route("boutique/del", r -> {
			JSONObject b = own(s, r);
			check(!b.optString("is_access").equals("1"), "已收录的文章不能删除");
			s.table("intell").remove(b);
			r.msg = "删除成功";
			return "";
		});
		s.route("boutique/apply_bou", r -> {
			JSONObject b = own(s, r);
			check(!b.optString("is_access").equals("1") && !b.optString("status").equals("1"), "该文章已提交");
			set(b, "status", "1");
			r.msg = "提交成功";
			return "";
		});
	}

	private static JSONObject own(StandInServer s, Req r) {
		JSONObject b = s.get("intell", r.p("id"), "文章不存在");
		check(b.optString("uid").equals(r.uid()), "只能操作自己的文章");
		return b;
	}

	private static JSONObject fill(JSONObject b, Req r) {
		String content = r.p("content");
		check(!content.isEmpty() || r.has("images"), "请输入文章内容");
		set(b, "subject", r.need("subject", "请输入文章标题"), "content", content,
				"summary", content.replaceAll("<[^>]*>", "").substring(0, Math.min(60, content.replaceAll("<[^>]*>", "").length())));
		if (r.params.containsKey("images")) set(b, "images", r.p("images"), "cover", r.p("images").split(",")[0]);
		if (r.has("cateid")) set(b, "cate_id", r.p("cateid"));
		return b;
	}

	/** The author fields an IntellBean carries (strings). */
	private static JSONObject author(StandInServer s, JSONObject o, String uid, String me) {
		JSONObject u = s.user(uid);
		for (String k : new String[] {"uid", "username", "account", "realstatus", "avatar_img", "score", "talent", "gender", "interest",
				"profession", "remark", "adept", "bgimg"})
			set(o, k, u.optString(k));
		return set(o, "mobilestatus", "1", "last_login_time", "", "talent_time", "", "tag_talent", "", "talent_remark", "", "medal", "",
				"is_followed", s.follows(me, uid));
	}

	/** IntellBean. */
	static JSONObject bean(StandInServer s, JSONObject b, String me) {
		JSONObject o = author(s, new JSONObject(), b.optString("uid"), me);
		for (String k : new String[] {"id", "subject", "summary", "cate_id", "images", "cover", "viewnum", "is_access", "reason", "content", "status"})
			set(o, k, b.optString(k));
		return set(o, "goodnum", "0", "dateline", date(b.optLong("dateline"), "yyyy-MM-dd HH:mm"));
	}
}

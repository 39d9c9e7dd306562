// Stand-in for the app's own backend: experts' services, the shop and the expert application, service search
// (api.md §9). At most three services of a member are on at once.
package standin;

import static standin.StandInServer.*;

import org.json.JSONObject;

class ServingApi {
	/** Service / person categories (utils/searchKeyword type 2): the consult categories, as EditServer picks a service's from those. */
	static final String[] TYPES = ConsultApi.TYPES;

	static void register(StandInServer s) {
		s.route("serving/slist", r -> {
			String me = r.uid();
			return all(s.rows("serving", v -> v.optString("uid").equals(me)), v -> bean(s, v, me));
		});
		s.route("serving/soper", r -> {
			JSONObject v = own(s, r, r.p("sid"));
			String t = r.p("type");
			if (t.equals("-1")) s.table("serving").remove(v);
			else {
				check(!t.equals("1") || v.optBoolean("status") || on(s, r.uid()) < 3, "最多只能开启3个服务");
				set(v, "status", t.equals("1"));
			}
			r.msg = "操作成功";
			return "";
		});
		s.route("serving/sdeal", r -> {
			String me = r.uid();
			JSONObject v = r.has("id") ? own(s, r, r.p("id")) : o("uid", me, "post_num", "0", "status", on(s, me) < 3);
			set(v, "title", r.need("title", "请输入服务标题"), "price", r.need("price", "请输入服务价格"));
			check(r.p("content").length() <= 400, "服务内容不能超过400字");
			for (String k : new String[] {"type", "ctype", "content", "desc", "cover"}) if (r.params.containsKey(k)) set(v, k, r.p(k));
			String t = ConsultApi.find(TYPES, v.optString("ctype"));
			if (t == null) t = ConsultApi.find(ConsultApi.TYPES, v.optString("ctype")); // EditServer picks from the consult types
			set(v, "ctypename", t == null ? "" : t.split(":")[1]);
			if (!r.has("id")) s.add("serving", v);
			r.msg = "保存成功";
			return bean(s, v, me);
		});
		s.route("serving/talentData", r -> {
			JSONObject u = r.me();
			return o("uInfo", shop(u), "sInfo", all(s.rows("serving", v -> v.optString("uid").equals(u.optString("id"))), v -> bean(s, v, u.optString("id"))));
		});
		s.route("serving/postBase", r -> {
			set(r.me(), "profession", r.need("profession", "请输入职业"), "employer", r.p("employer"));
			return "";
		});
		s.route("serving/postOther", r -> {
			JSONObject u = r.me();
			set(u, "remark", r.p("remark"));
			if (r.has("bgimg")) set(u, "bgimg", r.p("bgimg"));
			if (r.params.containsKey("sids")) set(u, "talent_sids", r.p("sids"), "talent_apply", "1");
			r.msg = "提交成功";
			return "";
		});
		s.route("serving/ShopInfo", r -> shop(r.me()));
		s.route("find/daren_list", r -> page(r, s.rows("serving", v -> v.optBoolean("status")), v -> daren(s, v)));
		s.route("find/search", r -> page(r, s.rows("serving", v -> v.optBoolean("status") && matches(v, r.p("keyword"), "title", "content", "desc", "ctypename")
				&& (!r.has("type") || v.optString("ctype").equals(r.p("type")))), v -> daren(s, v)));
	}

	private static int on(StandInServer s, String uid) {
		return s.rows("serving", v -> v.optString("uid").equals(uid) && v.optBoolean("status")).size();
	}

	private static JSONObject own(StandInServer s, Req r, String id) {
		JSONObject v = s.get("serving", id, "服务不存在");
		check(v.optString("uid").equals(r.uid()), "只能操作自己的服务");
		return v;
	}

	/** UInfoBean. */
	private static JSONObject shop(JSONObject u) {
		JSONObject o = new JSONObject();
		for (String k : new String[] {"realname", "profession", "employer", "bind_phone", "adept", "bgimg", "gender", "remark"}) set(o, k, u.optString(k));
		return o;
	}

	/** SInfoBean. */
	static JSONObject bean(StandInServer s, JSONObject v, String me) {
		JSONObject o = o("status", v.optBoolean("status"), "is_me", v.optString("uid").equals(me) ? "1" : "0", "view", v.optString("viewnum", "0"),
				"preview", v.optString("content"));
		for (String k : new String[] {"id", "uid", "title", "cover", "price", "type", "ctype", "ctypename", "content", "desc", "post_num"}) set(o, k, v.optString(k));
		return o;
	}

	/** FindHomeDarenBean: a service with its expert. */
	private static JSONObject daren(StandInServer s, JSONObject v) {
		JSONObject u = s.user(v.optString("uid"));
		return o("id", v.optString("id"), "uid", v.optString("uid"), "username", u.optString("username"), "title", v.optString("title"),
				"incity", u.optString("incity"), "gender", u.optString("gender"), "profession", u.optString("profession"), "adept", u.optString("adept"),
				"cover", v.optString("cover"), "bgimg", u.optString("bgimg"), "avatar_img", u.optString("avatar_img"), "post_num", v.optString("post_num"),
				"price", v.optString("price"), "url", "http://www.app.example/find/sdeal/id/" + v.optString("id"));
	}
}

// Stand-in for the app's own backend: members, tag lists, specialties, people lists and "my" lists (api.md §2).
package standin;

import static standin.StandInServer.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MemberApi {
	static final String[] PROFESSIONS = {"律师", "医生", "教师", "工程师", "设计师", "会计", "金融", "销售", "记者", "程序员"};
	static final String[] INTERESTS = {"读书", "旅行", "摄影", "运动", "音乐", "电影", "美食", "投资"};
	static final String[] RESOURCES = {"法律咨询", "医疗资源", "投资资金", "市场渠道", "技术开发", "媒体宣传"};
	/** Specialty categories "pid:name:node,node,..."; node ids are pid*10+n. */
	static final String[] ADEPT = {"1:法律:合同纠纷,婚姻家庭,劳动争议", "2:医疗健康:内科,儿科,心理咨询", "3:教育:升学规划,留学咨询,职业培训",
			"4:金融财税:投资理财,税务筹划,保险", "5:互联网:产品设计,软件开发,运营推广"};

	static void register(StandInServer s) {
		s.route("member/getProfessionTag", r -> arr((Object[]) PROFESSIONS));
		s.route("member/getInterestTag", r -> tags(INTERESTS));
		s.route("member/getResourceTag", r -> tags(RESOURCES));
		s.route("member/getAdeptTag", r -> {
			JSONObject u = s.user(r.optUid());
			String[] aid = u == null ? new String[0] : u.optString("aid").split(","), apid = u == null ? aid : u.optString("apid").split(","),
					adept = u == null ? aid : u.optString("adept").split(",");
			JSONArray a = new JSONArray();
			for (String c : ADEPT) {
				String[] p = c.split(":"), names = p[2].split(",");
				JSONArray node = new JSONArray();
				for (int i = 0; i < names.length; i++) {
					String id = p[0] + (i + 1);
					node.put(o("id", id, "pid", p[0], "name", names[i], "type", "system", "is_selected", in(String.join(",", aid), id), "is_input", false));
				}
				for (int i = 0; i < aid.length && i < apid.length && i < adept.length; i++)
					if (aid[i].equals("0") && apid[i].equals(p[0]))
						node.put(o("id", "0", "pid", p[0], "name", adept[i], "type", "user", "is_selected", true, "is_input", false));
				node.put(o("id", "0", "pid", p[0], "name", "自定义", "type", "system", "is_selected", false, "is_input", true));
				a.put(o("pid", p[0], "pname", p[1], "img", "", "node", node));
			}
			return a;
		});
		s.route("member/getAdeptOne", r -> {
			JSONArray a = new JSONArray();
			for (String c : ADEPT) a.put(o("id", c.split(":")[0], "name", c.split(":")[1], "detail", c.split(":")[2], "is_selected", false));
			return a;
		});
		s.route("member/getMemberByTag", r -> {
			String me = r.optUid(), type = r.p("type"), value = r.p("value");
			List<JSONObject> l = s.rows("user", u -> !u.optString("id").equals(me));
			// best tag match, then most fans, then longest a member (a newcomer sent no token ranks last)
			l.sort(Comparator.comparingInt((JSONObject u) -> -score(u, type, value)).thenComparingInt(u -> -s.followList(u.optString("id"), true).size())
					.thenComparingInt(u -> u.optInt("id")));
			return all(l.subList(0, Math.min(3, l.size())), u -> {
				String uid = u.optString("id");
				StringBuilder img = new StringBuilder(), verify = new StringBuilder();
				for (JSONObject a : s.rows("activity", a -> a.optString("uid").equals(uid)))
					if (!a.optString("image").isEmpty()) img.append(img.length() > 0 ? "," : "").append(a.optString("image"));
				for (JSONObject v : s.rows("verify", v -> v.optString("uid").equals(uid) && v.optString("status").equals("1")))
					verify.append(verify.length() > 0 ? "," : "").append(v.optString("verifyname"));
				JSONObject o = o("fansCount", String.valueOf(s.followList(uid, true).size()), "actImg", img, "verify", verify);
				for (String k : new String[] {"uid", "username", "gender", "inprovince", "interest", "profession", "resource", "avatar_img", "m_level"})
					set(o, k, u.optString(k));
				return o;
			});
		});
		s.route("member/discovery", r -> {
			String me = r.uid(), ctype = r.p("ctype"), uid = r.has("uid") ? r.p("uid") : me, q = r.p("searchField");
			List<String> ids = new ArrayList<>();
			if (ctype.equals("1") || ctype.equals("2")) ids = s.followList(uid, ctype.equals("1"));
			else {
				String owner = ctype.equals("5") ? s.get("consult", r.p("cid"), "咨询不存在").optString("uid") : me;
				for (JSONObject u : s.rows("user", u -> true))
					if (!u.optString("id").equals(me) && !u.optString("id").equals(owner)
							&& matches(u, r.p("username"), "username") && anyTag(u, r.p("resource"), "resource")
							&& matches(u, r.p("profession"), "profession") && anyTag(u, r.p("interest"), "interest")
							&& matches(u, r.p("inprovince"), "inprovince", "incity") && (!r.p("gender").matches("[01]") || r.p("gender").equals(u.optString("gender"))))
						ids.add(u.optString("id"));
			}
			r.msg = s.followList(uid, false).size() + "," + s.followList(uid, true).size();
			return people(s, r, ids, me, q);
		});
		s.route("member/nearbyUser", r -> {
			JSONObject me = r.me();
			if (r.has("lat") && r.has("lng")) set(me, "lat", r.p("lat"), "lng", r.p("lng"));
			double lat = me.optDouble("lat", Double.NaN), lng = me.optDouble("lng", Double.NaN);
			List<JSONObject> l = s.rows("user", u -> u != me && !Double.isNaN(u.optDouble("lat", Double.NaN)) && !Double.isNaN(lat));
			l.sort(Comparator.comparingDouble(u -> km(lat, lng, u.optDouble("lat"), u.optDouble("lng"))));
			return page(r, l, u -> {
				double d = km(lat, lng, u.optDouble("lat"), u.optDouble("lng"));
				return set(s.person(u.optString("id"), me.optString("id")), "distance", d < 1 ? Math.round(d * 1000) + "m" : String.format(java.util.Locale.ROOT, "%.1fkm", d));
			});
		});
		s.route("member/cateSearch", r -> {
			String me = r.uid();
			List<String> ids = new ArrayList<>();
			for (JSONObject u : s.rows("user", u -> !u.optString("id").equals(me) && (!r.has("aid") || in(u.optString("apid"), r.p("aid")))))
				ids.add(u.optString("id"));
			return people(s, r, ids, me, "");
		});
		s.route("member/recommend_list", r -> {
			String me = r.optUid();
			List<String> ids = new ArrayList<>();
			for (JSONObject u : s.rows("user", u -> matches(u, r.p("keyword"), "username", "profession", "remark", "adept"))) {
				String uid = u.optString("id");
				if (!s.rows("serving", v -> v.optString("uid").equals(uid) && (!r.has("type") || v.optString("ctype").equals(r.p("type")))).isEmpty()
						|| !r.has("type") && u.optString("talent").equals("1"))
					ids.add(uid);
			}
			return people(s, r, ids, me, "");
		});
		s.route("member/goddess_list", r -> {
			List<String> ids = new ArrayList<>();
			for (JSONObject u : s.rows("user", u -> u.optString("gender").equals("0") && matches(u, r.p("keyword"), "username", "profession")))
				ids.add(u.optString("id"));
			return people(s, r, ids, r.optUid(), "");
		});
		s.route("member/getMemberInfo", r -> {
			String me = r.uid(), uid = r.has("uid") ? r.p("uid") : me;
			check(s.user(uid) != null, "用户不存在");
			// up to three photos of the member's newest circle posts the caller may see
			List<String> images = new ArrayList<>();
			for (JSONObject x : s.rows("say", x -> x.optString("uid").equals(uid) && SayApi.visible(s, x, me)))
				for (String i : x.optString("images").split(",")) if (!i.isEmpty() && images.size() < 3) images.add(i);
			return set(s.person(uid, me), "easemob_user", "u" + uid, "follows", String.valueOf(s.followList(uid, false).size()),
					"activity_count", String.valueOf(s.rows("activity", x -> x.optString("uid").equals(uid)).size()),
					"consult_count", String.valueOf(s.rows("consult", x -> x.optString("uid").equals(uid)).size()),
					"say_images", String.join(",", images),
					"fans", String.valueOf(s.followList(uid, true).size()),
					"is_black", !s.rows("black", b -> b.optString("uid").equals(me) && b.optString("black_uid").equals(uid)).isEmpty());
		});
		// events / consults published by uid (is_issue 1), or the caller's own favourites (0)
		s.route("member/myArticle", r -> {
			String me = r.uid(), uid = r.has("uid") ? r.p("uid") : me;
			boolean issued = !"0".equals(r.p("is_issue"));
			return mine(s, r, r.p("type"), issued ? null : me, issued ? uid : null, me);
		});
		s.route("member/keepArticle", r -> mine(s, r, r.p("type"), r.uid(), null, r.uid()));
		s.route("member/myShare", r -> {
			String me = r.uid();
			List<JSONObject> l = "0".equals(r.p("is_issue")) ? favs(s, "3", me, "intell") : s.rows("intell", b -> b.optString("uid").equals(me));
			return page(r, l, b -> BoutiqueApi.bean(s, b, me));
		});
		s.route("member/myConsult", r -> {
			String me = r.uid();
			List<JSONObject> l = r.p("type").equals("2")
					? s.rows("consult", c -> !s.rows("apply", a -> a.optString("type").equals("2") && a.optString("aid").equals(c.optString("id"))
							&& a.optString("uid").equals(me)).isEmpty())
					: s.rows("consult", c -> c.optString("uid").equals(me));
			return page(r, l, c -> ConsultApi.bean(s, c, me, true));
		});
	}

	private static JSONArray tags(String[] names) {
		JSONArray a = new JSONArray();
		for (String n : names) a.put(o("value", n, "type", "system"));
		return a;
	}

	/** True when no tags are asked for or the field holds any of the comma-joined tags. */
	private static boolean anyTag(JSONObject u, String tags, String field) {
		for (String t : tags.split(",")) if (matches(u, t, field)) return true;
		return false;
	}

	/** The members it starts with (members.json beside this file): registered as any other, then given their profile. */
	static void samples(StandInServer s) throws IOException {
		try (InputStream in = MemberApi.class.getResourceAsStream("members.json")) {
			JSONArray a = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < a.length(); i++) {
				JSONObject m = a.optJSONObject(i), u = s.register(m.optString("account"), m.optString("password"));
				for (Iterator<String> k = m.keys(); k.hasNext();) {
					String key = k.next();
					set(u, key, m.opt(key));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static int score(JSONObject u, String type, String value) {
		int n = 0;
		for (String v : value.split(",")) if (!v.isEmpty() && in(u.optString(type), v)) n++;
		return n;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** A page of people by uid, narrowed by a name or phone search. */
	static JSONArray people(StandInServer s, Req r, List<String> ids, String viewer, String q) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (String id : ids) {
			JSONObject u = s.user(id);
			if (u != null && matches(u, q, "username", "account")) l.add(u);
		}
		return page(r, l, u -> s.person(u.optString("id"), viewer));
	}

	/** Favourite rows of a kind ("1" activity, "2" consult, "3" intell), as the stored items, newest first. */
	static List<JSONObject> favs(StandInServer s, String type, String uid, String table) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject f : s.rows("fav", f -> f.optString("type").equals(type) && f.optString("uid").equals(uid))) {
			JSONObject x = s.find(table, f.optString("aid"));
			if (x != null) l.add(x);
		}
		return l;
	}

	/** MyActivityBean rows: type 1 events, 2 consults; favourites of favUid, or items published by owner. */
	private static JSONArray mine(StandInServer s, Req r, String type, String favUid, String owner, String me) throws Exception {
		boolean consult = type.equals("2");
		String table = consult ? "consult" : "activity";
		List<JSONObject> l = favUid != null ? favs(s, consult ? "2" : "1", favUid, table) : s.rows(table, x -> x.optString("uid").equals(owner));
		return page(r, l, x -> consult ? ConsultApi.myRow(s, x, me) : ActivityApi.myRow(s, x));
	}
}

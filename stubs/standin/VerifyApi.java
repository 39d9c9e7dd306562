// Stand-in for the app's own backend: verification (real name, profession, skills), campaigns ("doings") and expert
// consultation records ("gaoboshi"; api.md §12). Submissions wait as pending (2); the stand-in has no reviewer, so
// approve() plays one for tests.
package standin;

import static standin.StandInServer.*;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyApi {
	/** Campaigns the operator runs (the app can't create them): id:sign:title. */
	static final String[] CAMPAIGNS = {"1:bonus:推荐有奖", "2:summoned:召集达人"};

	static void register(StandInServer s) {
		s.route("verify/verifyStatus", r -> {
			String me = r.uid();
			return o("realStatus", state(s, me, "1"), "proStatus", state(s, me, "2"), "skillStatus", state(s, me, "3"));
		});
		s.route("verify/verifyList", r -> {
			String me = r.uid(), type = r.has("type") ? r.p("type") : "3";
			// in the list's codes: 0 认证中, 1 已认证
			return all(of(s, me, type), v -> o("name", v.optString("verifyname"), "type", type, "status", v.optString("status").equals("1") ? "1" : "0"));
		});
		s.route("verify/add", r -> {
			String me = r.uid(), type = r.p("verifytype");
			check(type.matches("[123]"), "参数错误");
			String name = r.need("verifyname", "请输入认证名称"), content = r.need("content", "请上传证件照片");
			if (!type.equals("3")) {
				check(state(s, me, type) != 1, "您已通过认证");
				s.table("verify").removeAll(of(s, me, type));
			}
			s.add("verify", o("uid", me, "verifytype", type, "verifyname", name, "content", content, "status", "2"));
			r.msg = "操作成功";
			return "";
		});
		s.route("doings/actList", r -> {
			JSONArray a = new JSONArray();
			if (r.i("page", 1) <= 1)
				for (String c : CAMPAIGNS)
					a.put(o("id", c.split(":")[0], "sign", c.split(":")[1], "title", c.split(":")[2], "cover", "", "end_time_zh", "长期有效",
							"url", "http://www.app.example/doings/view/id/" + c.split(":")[0]));
			return a;
		});
		s.route("doings/summonedType", r -> {
			JSONArray a = new JSONArray();
			for (String t : ServingApi.TYPES) a.put(o("id", t.split(":")[0], "name", t.split(":")[1], "detail", "", "is_selected", false));
			return a;
		});
		s.route("gaoboshi/gList", r -> {
			String me = r.uid();
			return page(r, s.rows("gaoboshi", g -> g.optString("uid").equals(me)), g -> record(s, g));
		});
		s.route("gaoboshi/detail", r -> {
			JSONObject g = s.get("gaoboshi", r.p("id"), "记录不存在");
			check(g.optString("uid").equals(r.uid()), "记录不存在");
			return record(s, g);
		});
	}

	/** Approves a member's pending verifications: real name sets realstatus, profession the V badge, skills talent. */
	public static void approve(StandInServer s, String uid) {
		JSONObject u = s.user(uid);
		for (JSONObject v : s.rows("verify", v -> v.optString("uid").equals(uid) && v.optString("status").equals("2"))) {
			set(v, "status", "1");
			String t = v.optString("verifytype");
			if (t.equals("1")) set(u, "realstatus", "1", "realname", v.optString("verifyname"));
			else set(u, t.equals("2") ? "m_level" : "talent", "1");
		}
	}

	private static List<JSONObject> of(StandInServer s, String uid, String type) {
		return s.rows("verify", v -> v.optString("uid").equals(uid) && v.optString("verifytype").equals(type));
	}

	/** 0 none, 1 verified, 2 pending. */
	private static int state(StandInServer s, String uid, String type) {
		int st = 0;
		for (JSONObject v : of(s, uid, type)) st = v.optString("status").equals("1") ? 1 : st == 1 ? 1 : 2;
		return st;
	}

	/** GaoBoShiBean. */
	private static JSONObject record(StandInServer s, JSONObject g) {
		JSONObject o = s.author(o("id", g.optString("id"), "add_time", date(g.optLong("dateline"), "yyyy-MM-dd HH:mm")), g.optString("uid"));
		for (String k : new String[] {"status", "content", "remark", "pic", "gbstel"}) set(o, k, g.optString(k));
		return o;
	}
}

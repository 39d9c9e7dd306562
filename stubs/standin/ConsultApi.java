// Stand-in for the app's own backend: paid consults (publish, list, view, apply, choose, finish, cancel, evaluate,
// replies, referrals; api.md §6). One stored state (v2 codes) answered as v1 codes to family A and v2 to family B.
package standin;

import static standin.StandInServer.*;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

class ConsultApi {
	static final String[] TYPES = {"1:法律", "2:医疗", "3:教育", "4:金融", "5:技术", "6:生活"};
	/** Price bands for the filter: id:name:min:max. */
	static final String[] PRICES = {"1:50-200元:50:200", "2:200-500元:200:500", "3:500-1000元:500:1000", "4:1000元以上:1000:100000"};
	// v2 status: 2 open, 3 taker chosen, 4 paid/in progress, 5 done, 6 closed, 7 taker asked completion, 8 customer service
	static final String[] ZH = {"", "", "招募中", "已选定", "进行中", "已完成", "已关闭", "待确认完成", "客服处理中"};

	static void register(StandInServer s) {
		s.route("consult/type", r -> {
			JSONArray a = arr(o("id", "0", "name", "全部", "img", "", "typecount", String.valueOf(s.table("consult").size())));
			for (String t : TYPES)
				a.put(o("id", t.split(":")[0], "name", t.split(":")[1], "img", "",
						"typecount", String.valueOf(s.rows("consult", c -> c.optString("type").equals(t.split(":")[0])).size())));
			return a;
		});
		s.route("api/consult/clist", r -> {
			String me = r.optUid(), type = r.p("type");
			return page(r, s.rows("consult", c -> visible(c, me) && (type.isEmpty() || type.equals("0") || c.optString("type").equals(type))),
					c -> bean(s, c, me, false));
		});
		s.route("consult/clist", r -> {
			String me = r.optUid();
			String[] band = r.has("price") ? find(PRICES, r.p("price")).split(":") : null;
			return page(r, s.rows("consult", c -> visible(c, me) && matches(c, r.p("keyword"), "subject", "content", "add_content")
					&& (!r.has("type") || r.p("type").equals("0") || c.optString("type").equals(r.p("type")))
					&& (!r.has("optype") || c.optString("is_public").equals(r.p("optype")))
					&& (band == null || c.optDouble("advisory_fee") >= Double.parseDouble(band[2]) && c.optDouble("advisory_fee") < Double.parseDouble(band[3]))),
					c -> bean(s, c, me, true));
		});
		s.route("api/consult/view", r -> bean(s, view(s, r), r.optUid(), false));
		s.route("consult/view", r -> bean(s, view(s, r), r.optUid(), true));
		s.route("consult/apply", r -> {
			String me = r.uid();
			JSONObject c = s.get("consult", r.p("cid"), "咨询不存在");
			check(!c.optString("uid").equals(me), "不能接自己发布的咨询");
			check(applies(s, c, me).isEmpty(), "您已申请过该咨询");
			check(c.optInt("status") == 2 && !over(c), "该咨询已停止接单");
			check(visible(c, me), "您未被邀请");
			s.add("apply", o("type", "2", "aid", c.optString("id"), "uid", me, "mobile", r.has("mobile") ? r.p("mobile") : s.user(me).optString("bind_phone")));
			s.notify(c.optString("uid"), "consult", c.optString("id"), s.user(me).optString("username") + " 申请了你的咨询", me);
			r.msg = "申请成功";
			return "";
		});
		s.route("consult/applylist", r -> {
			JSONObject c = own(s, r);
			return all(applies(s, c, null), a -> set(s.person(a.optString("uid"), r.uid()), "telephone", a.optString("mobile"),
					"isselected", a.optString("uid").equals(c.optString("suid"))));
		});
		s.route("consult/select", r -> {
			JSONObject c = own(s, r);
			String suid = r.need("suid", "请选择接单人");
			check(c.optInt("status") == 2, "该咨询已选定接单人");
			check(!applies(s, c, suid).isEmpty(), "该用户未申请");
			set(c, "status", 3, "suid", suid);
			log(c, "已选定接单人", s.user(suid).optString("username"));
			s.notify(suid, "consult", c.optString("id"), "你被选为咨询的接单人", c.optString("uid"));
			r.msg = "选择成功";
			return "";
		});
		s.route("consult/inviteuser", r -> {
			String me = r.uid();
			List<String> ids = new java.util.ArrayList<>();
			for (JSONObject u : s.rows("user", u -> !u.optString("id").equals(me) && matches(u, r.p("profession"), "profession")
					&& matches(u, r.p("inprovince"), "inprovince", "incity")))
				ids.add(u.optString("id"));
			return MemberApi.people(s, r, ids, me, r.p("searchField"));
		});
		s.route("consult/invitelistbycid", r -> {
			JSONObject c = own(s, r);
			return MemberApi.people(s, r, java.util.Arrays.asList(c.optString("invite_id").split(",")), r.uid(), "");
		});
		s.route("consult/getReplyList", r -> {
			JSONObject c = s.get("consult", r.p("cid"), "咨询不存在");
			return page(r, s.rows("reply", x -> x.optString("type").equals("2") && x.optString("aid").equals(c.optString("id"))), x -> reply(s, x));
		});
		s.route("consult/postReply", r -> {
			String me = r.uid();
			JSONObject c = s.get("consult", r.p("cid"), "咨询不存在");
			JSONObject x = s.add("reply", o("type", "2", "aid", c.optString("id"), "uid", me, "re_content", r.need("re_content", "请输入回复内容"), "image", r.p("image")));
			s.notify(c.optString("uid"), "consult", c.optString("id"), s.user(me).optString("username") + " 回复了你的咨询", me);
			r.msg = "回复成功";
			return reply(s, x);
		});
		s.route("consult/from_sendComplate", r -> {
			JSONObject c = own(s, r);
			check(c.optInt("status") == 3 || c.optInt("status") == 4, "当前状态不能确认完成");
			finish(s, c);
			return bean(s, c, r.uid(), true);
		});
		s.route("consult/doRequest", r -> {
			JSONObject c = own(s, r);
			check(c.optInt("status") == 7, "当前状态不能操作");
			if (r.p("aggree").equals("1")) finish(s, c);
			else { set(c, "status", 8); log(c, "申请客服介入", ""); }
			return bean(s, c, r.uid(), true);
		});
		s.route("consult/delay", r -> {
			JSONObject c = own(s, r);
			check(c.optInt("status") == 2, "当前状态不能延期");
			set(c, "end_time", Math.max(c.optLong("end_time"), now()) + 7 * 86400);
			log(c, "延期7天", "");
			r.msg = "延期成功";
			return bean(s, c, r.uid(), true);
		});
		s.route("consult/sendCancel", r -> {
			JSONObject c = own(s, r);
			String why = r.need("msg", "请选择取消原因");
			check(c.optInt("status") == 3 || c.optInt("status") == 4 || c.optInt("status") == 2 && over(c), "当前状态不能取消");
			if (c.optDouble("paid") > 0) s.money(c.optString("uid"), c.optDouble("paid"), "咨询退款");
			set(c, "status", 6, "paid", 0);
			log(c, "已取消", why);
			r.msg = "取消成功";
			return bean(s, c, r.uid(), true);
		});
		s.route("consult/evalutaion", r -> {
			JSONObject c = own(s, r);
			check(c.optInt("status") == 5, "订单未完成,不能评价");
			check(!c.optBoolean("evaluated"), "您已评价过");
			double star = r.d("star");
			check(star >= 1 && star <= 5, "请选择评分");
			String suid = c.optString("suid");
			s.add("evaluation", o("cid", c.optString("id"), "uid", suid, "from_uid", r.uid(), "star", star, "comment", r.p("comment")));
			double sum = 0;
			List<JSONObject> all = s.rows("evaluation", e -> e.optString("uid").equals(suid));
			for (JSONObject e : all) sum += e.optDouble("star");
			set(s.user(suid), "score", String.format(java.util.Locale.ROOT, "%.1f", sum / all.size()));
			set(c, "evaluated", true);
			log(c, "已评价", r.p("comment"));
			r.msg = "评价成功";
			return "";
		});
		s.route("consult/pub_step1", r -> {
			String me = r.uid();
			List<String> ids = s.followList(me, false);
			for (String f : s.followList(me, true)) if (!ids.contains(f)) ids.add(f);
			return o("adressbook_count", String.valueOf(ids.size()), "bouns_num",
					String.valueOf(s.rows("recommend", x -> x.optString("uid").equals(me)).size()));
		});
		s.route("consult/recommend", r -> {
			String me = r.uid();
			JSONObject c = s.get("consult", r.p("cid"), "咨询不存在");
			if (!r.has("to_uids")) s.add("recommend", o("cid", c.optString("id"), "uid", me, "to_uid", ""));
			for (String to : r.p("to_uids").split(","))
				if (s.user(to) != null) {
					s.add("recommend", o("cid", c.optString("id"), "uid", me, "to_uid", to));
					s.notify(to, "consult", c.optString("id"), s.user(me).optString("username") + " 向你推荐了一个咨询", me);
				}
			r.msg = "推荐成功";
			return "";
		});
		s.route("consult/signList", r -> {
			JSONObject c = own(s, r);
			String me = r.uid();
			List<JSONObject> l = applies(s, c, null);
			return o("subject", c.optString("subject"), "apply_num", String.valueOf(l.size()), "uList", page(r, l, a -> {
				String uid = a.optString("uid");
				int applied = s.rows("apply", x -> x.optString("type").equals("2") && x.optString("uid").equals(uid)).size();
				List<JSONObject> chosen = s.rows("consult", x -> x.optString("suid").equals(uid));
				int done = s.rows("consult", x -> x.optString("suid").equals(uid) && x.optInt("status") == 5).size();
				return set(s.person(uid, me), "apply_consult", String.valueOf(applied), "sel_consult", String.valueOf(chosen.size()),
						"complete_rate", chosen.isEmpty() ? "0%" : done * 100 / chosen.size() + "%", "isselected", uid.equals(c.optString("suid")),
						"is_view", false, "is_me", uid.equals(me), "ch_time", date(a.optLong("dateline"), "yyyy-MM-dd HH:mm"),
						"consult_good", "0", "consult_bad", "0", "rec_consult", "0", "rec_count", "0", "reced_consult", "0");
			}));
		});
	}

	/** Publishes a consult (article/issue, cate_id 4). */
	static JSONObject create(StandInServer s, Req r) {
		String me = r.uid();
		JSONObject c = o("uid", me, "status", 2, "add_content", "", "imgs", "", "suid", "", "paid", 0, "viewnum", 0, "log", new JSONArray());
		fill(c, r);
		s.add("consult", c);
		log(c, "发布咨询", "");
		for (String to : c.optString("invite_id").split(","))
			if (s.user(to) != null) s.notify(to, "consult", c.optString("id"), s.user(me).optString("username") + " 邀请你解答咨询", me);
		return c;
	}

	/** Edits an own consult while no one has applied (article/update). */
	static JSONObject edit(StandInServer s, Req r) {
		r.params.put("cid", r.p("aid"));
		JSONObject c = own(s, r);
		check(c.optInt("status") == 2 && applies(s, c, null).isEmpty(), "已有人申请,不能修改");
		fill(c, r);
		return c;
	}

	private static void fill(JSONObject c, Req r) {
		for (String k : new String[] {"content", "type", "telephone", "province", "city", "is_public", "invite_id"})
			if (r.params.containsKey(k)) set(c, k, r.p(k));
		if (r.has("advisory_fee")) set(c, "advisory_fee", fee(r.d("advisory_fee")));
		if (r.has("end_time")) set(c, "end_time", time(r.p("end_time"), "yyyy-MM-dd", "截止时间格式错误") + 86399);
		String content = c.optString("content");
		check(content.length() >= 10, "咨询内容不能少于10个字");
		check(find(TYPES, c.optString("type")) != null, "请选择咨询类型");
		double fee = c.optDouble("advisory_fee", 0);
		check(fee >= 50 && fee <= 4999, "咨询费用需在50-4999元之间");
		check(c.optLong("end_time") > now(), "截止时间不能早于今天");
		check(!c.optString("telephone").isEmpty(), "请输入联系电话");
		check(!c.optString("is_public").equals("0") || !c.optString("invite_id").isEmpty(), "请选择邀请的人");
		set(c, "subject", content.length() > 20 ? content.substring(0, 20) : content, "is_public", c.optString("is_public").equals("0") ? "0" : "1");
		if (c.optString("province").isEmpty()) set(c, "province", "未知");
		if (c.optString("city").isEmpty()) set(c, "city", c.optString("province"));
	}

	static String find(String[] list, String id) {
		for (String x : list) if (x.split(":")[0].equals(id)) return x;
		return null;
	}

	static JSONObject own(StandInServer s, Req r) {
		JSONObject c = s.get("consult", r.p("cid"), "咨询不存在");
		check(c.optString("uid").equals(r.uid()), "只有发布者可以操作");
		return c;
	}

	private static JSONObject view(StandInServer s, Req r) {
		JSONObject c = s.get("consult", r.p("cid"), "咨询不存在");
		check(visible(c, r.optUid()), "您没有查看权限");
		return c;
	}

	static boolean visible(JSONObject c, String me) {
		return c.optString("is_public").equals("1") || c.optString("uid").equals(me) || me != null && in(c.optString("invite_id"), me);
	}

	static boolean over(JSONObject c) { return c.optLong("end_time") < now(); }

	/** The consult's web page, the link its shares carry. */
	static String link(String id) { return "http://www.app.example/detail/" + id; }

	static List<JSONObject> applies(StandInServer s, JSONObject c, String uid) {
		return s.rows("apply", a -> a.optString("type").equals("2") && a.optString("aid").equals(c.optString("id")) && (uid == null || a.optString("uid").equals(uid)));
	}

	static void log(JSONObject c, String title, String mark) {
		JSONArray l = c.optJSONArray("log");
		for (int i = 0; i < l.length(); i++) set(l.optJSONObject(i), "is_now", false);
		l.put(o("title", title, "mark", mark, "add_time_cn", date(now(), "yyyy-MM-dd HH:mm"), "is_now", true));
	}

	/** Done: the escrow paid for the consult goes to the chosen taker. */
	private static void finish(StandInServer s, JSONObject c) {
		if (c.optDouble("paid") > 0) s.money(c.optString("suid"), c.optDouble("paid"), "咨询收入");
		set(c, "status", 5, "paid", 0);
		log(c, "已完成", "");
	}

	/** After a wallet payment: the escrow (status 3 → 4) or an added reward. */
	static void paid(StandInServer s, JSONObject c, String ordertype, double amount) {
		if (ordertype.equals("additional")) {
			set(c, "advisory_fee", fee(c.optDouble("advisory_fee") + amount));
			log(c, "追加赏金", fee(amount));
		} else if (c.optInt("status") == 3) {
			set(c, "status", 4);
			log(c, "已支付", fee(amount));
		}
		set(c, "paid", c.optDouble("paid") + amount);
	}

	private static JSONObject reply(StandInServer s, JSONObject x) {
		return set(s.person(x.optString("uid"), null), "id", x.optString("id"), "re_content", x.optString("re_content"),
				"image", x.optString("image"), "dateline", date(x.optLong("dateline"), "yyyy-MM-dd HH:mm"));
	}

	/** ConsultBean: v1 status codes for family A, v2 for family B; all other fields are the union of both. */
	static JSONObject bean(StandInServer s, JSONObject c, String me, boolean v2) throws Exception {
		String id = c.optString("id"), suid = c.optString("suid");
		int st = c.optInt("status");
		boolean mine = c.optString("uid").equals(me), open = st == 2 && !over(c);
		JSONObject su = s.user(suid), owner = s.user(c.optString("uid"));
		String v1 = st == 2 ? (open ? "1" : "-1") : st == 3 ? "2" : st == 5 ? "4" : st == 6 ? "-1" : "3";
		String t = find(TYPES, c.optString("type"));
		JSONArray appUsers = new JSONArray();
		for (JSONObject a : applies(s, c, null))
			appUsers.put(o("app_uid", a.optString("uid"), "app_avatar", s.user(a.optString("uid")).optString("avatar_img"), "app_isselectme", a.optString("uid").equals(suid)));
		JSONObject o = o("cid", id, "uid", c.optString("uid"), "author", owner.optString("username"), "avatar_img", owner.optString("avatar_img"),
				"m_level", owner.optString("m_level"), "gender", owner.optString("gender"), "easemob_user", "u" + c.optString("uid"),
				"price", c.optString("advisory_fee"), "dateline", c.optString("dateline"), "dateline_zh", date(c.optLong("dateline"), "yyyy-MM-dd HH:mm"),
				"end_time", c.optString("end_time"), "end_time_zh", date(c.optLong("end_time"), "yyyy-MM-dd") + " 截止",
				"status", v2 ? String.valueOf(st) : v1, "status_zh", st == 2 && !open ? "已过期" : ZH[st],
				"typename", t == null ? "" : t.split(":")[1], "type_name", t == null ? "" : t.split(":")[1],
				"can_apply", !mine && open && me != null && applies(s, c, me).isEmpty() ? "1" : "0",
				"applynumber", String.valueOf(appUsers.length()), "recommendnumber", String.valueOf(s.rows("recommend", x -> x.optString("cid").equals(id)).size()),
				"viewnum", c.optString("viewnum"), "replynum", String.valueOf(s.rows("reply", x -> x.optString("type").equals("2") && x.optString("aid").equals(id)).size()),
				"kefu_id", "kefu", "psu", link(id),
				"is_me", mine, "isselect_me", me != null && me.equals(suid), "can_edit", mine && open && appUsers.length() == 0,
				"isFavorite", ActivityApi.fav(s, "2", id, me), "is_over", over(c), "is_done", st == 5, "can_delay", mine && st == 2,
				"can_evalutaion", mine && st == 5 && !c.optBoolean("evaluated"),
				"selected_user", o("uid", suid, "username", su == null ? "" : su.optString("username"), "avatar_img", su == null ? "" : su.optString("avatar_img"),
						"profession", su == null ? "" : su.optString("profession"), "bind_phone", su == null ? "" : su.optString("bind_phone")),
				"apply_user_info", appUsers, "log", c.optJSONArray("log"));
		for (String k : new String[] {"subject", "content", "add_content", "imgs", "advisory_fee", "province", "city", "type", "is_public", "telephone"})
			set(o, k, c.optString(k));
		return o;
	}

	/** MyActivityBean row of a consult. */
	static JSONObject myRow(StandInServer s, JSONObject c, String me) {
		JSONObject owner = s.user(c.optString("uid"));
		int st = c.optInt("status");
		return o("aid", c.optString("id"), "cuid", c.optString("uid"), "avatar_img", owner.optString("avatar_img"), "username", owner.optString("username"),
				"m_level", owner.optString("m_level"), "is_me", c.optString("uid").equals(me), "isselected", !c.optString("suid").isEmpty(),
				"viewnum", c.optString("viewnum"), "state", st == 2 ? (over(c) ? "已过期" : "初始") : ZH[st],
				"applynumber", applies(s, c, null).size(), "number", 0, "docdate", date(c.optLong("dateline"), "yyyy-MM-dd"),
				"fee", c.optString("advisory_fee"), "subject", c.optString("subject"));
	}
}

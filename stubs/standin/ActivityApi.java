// Stand-in for the app's own backend: events (publish, list, details, join, like, comments, joiners; api.md §4).
package standin;

import static standin.StandInServer.*;

import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

class ActivityApi {
	static final String TIME = "yyyy-MM-dd HH:mm";

	static void register(StandInServer s) {
		s.route("activity/activity_list", r -> {
			String me = r.optUid();
			return page(r, s.rows("activity", a -> matches(a, r.p("keyword"), "subject", "content", "place", "city")), a -> bean(s, a, me));
		});
		s.route("activity/activity_detail", r -> bean(s, s.get("activity", r.p("aid"), "活动不存在"), r.optUid()));
		s.route("activity/activity_apply", r -> {
			String me = r.uid();
			JSONObject a = s.get("activity", r.p("aid"), "活动不存在");
			check(!a.optString("uid").equals(me), "不能报名自己发布的活动");
			check(applies(s, a, me).isEmpty(), "您已报名过该活动");
			check(a.optLong("starttime") > now(), "活动报名已截止");
			int number = a.optInt("number");
			check(number == 0 || applies(s, a, null).size() < number, "报名人数已满");
			s.add("apply", o("type", "1", "aid", a.optString("id"), "uid", me, "mobile", r.has("mobile") ? r.p("mobile") : s.user(me).optString("bind_phone")));
			s.notify(a.optString("uid"), "activity", a.optString("id"), s.user(me).optString("username") + " 报名了你的活动", me);
			r.msg = "报名成功";
			return o("phone", a.optString("phone"));
		});
		s.route("activity/praise", r -> {
			String me = r.uid(), type = r.p("type").equals("2") ? "2" : "1";
			JSONObject x = s.get(type.equals("2") ? "say" : "activity", r.p("aid"), "内容不存在");
			check(!liked(s, type, x.optString("id"), me), "您已经赞过了");
			s.add("praise", o("type", type, "aid", x.optString("id"), "uid", me));
			r.msg = "点赞成功";
			return "";
		});
		s.route("activity/getReplyList", r -> {
			JSONObject a = s.get("activity", r.p("aid"), "活动不存在");
			List<JSONObject> l = s.rows("reply", c -> c.optString("type").equals("1") && c.optString("aid").equals(a.optString("id")));
			Collections.reverse(l);
			return page(r, l, c -> s.author(o("re_content", c.optString("re_content"), "image", c.optString("image"), "dateline", date(c.optLong("dateline"), TIME)), c.optString("uid")));
		});
		s.route("activity/postReply", r -> {
			String me = r.uid();
			JSONObject a = s.get("activity", r.p("aid"), "活动不存在");
			check(a.optString("uid").equals(me) || !applies(s, a, me).isEmpty(), "亲,请先参加活动");
			check(r.has("re_content") || r.has("image"), "请输入评论内容");
			s.add("reply", o("type", "1", "aid", a.optString("id"), "uid", me, "re_content", r.p("re_content"), "image", r.p("image")));
			s.notify(a.optString("uid"), "activity", a.optString("id"), s.user(me).optString("username") + " 评论了你的活动", me);
			r.msg = "评论成功";
			return "";
		});
		s.route("activity/getApplyPerson", r -> {
			JSONObject a = s.get("activity", r.p("aid"), "活动不存在");
			List<JSONObject> l = applies(s, a, null);
			return o("count", String.valueOf(l.size()), "data", page(r, l, p -> s.author(o("mobile", p.optString("mobile")), p.optString("uid"))));
		});
		// people the user can invite: follows and fans
		s.route("activity/invite_user", r -> {
			String me = r.uid();
			List<String> ids = s.followList(me, false);
			for (String f : s.followList(me, true)) if (!ids.contains(f)) ids.add(f);
			return MemberApi.people(s, r, ids, me, r.p("searchFiled"));
		});
		s.route("activity/update", r -> {
			JSONObject a = s.get("activity", r.p("aid"), "活动不存在");
			check(a.optString("uid").equals(r.uid()), "只能修改自己发布的活动");
			check(applies(s, a, null).isEmpty(), "已有人报名,活动不能修改");
			fill(a, r, !"false".equals(r.p("flag")));
			r.msg = "修改成功";
			return o("id", a.optString("id"));
		});
	}

	/** Publishes an event (article/issue, cate_id 3). */
	static JSONObject create(StandInServer s, Req r) {
		JSONObject me = r.me();
		check(me.optString("permtype").equals("1"), "您暂无发布活动的权限");
		String subject = r.need("subject", "请输入活动标题");
		check(subject.length() <= 30, "活动标题不能超过30个字");
		JSONObject a = o("uid", me.optString("id"), "subject", subject, "invite_type", r.p("invite_type"), "number", "0", "image", "");
		fill(a, r, true);
		return s.add("activity", a);
	}

	private static void fill(JSONObject a, Req r, boolean images) {
		for (String k : new String[] {"subject", "content", "place", "phone", "province", "city", "number"})
			if (r.has(k)) set(a, k, r.p(k));
		if (images && r.params.containsKey("image")) set(a, "image", r.p("image"));
		if (r.has("starttime")) set(a, "starttime", time(r.p("starttime"), TIME, "活动时间格式错误"));
		check(!a.optString("content").isEmpty(), "请输入活动内容");
		check(a.has("starttime"), "请选择活动时间");
		check(!a.optString("place").isEmpty(), "请输入活动地点");
		check(!a.optString("phone").isEmpty(), "请输入联系电话");
		check(a.optString("number").matches("\\d+"), "人数格式错误");
	}

	static List<JSONObject> applies(StandInServer s, JSONObject a, String uid) {
		return s.rows("apply", p -> p.optString("type").equals("1") && p.optString("aid").equals(a.optString("id")) && (uid == null || p.optString("uid").equals(uid)));
	}

	static boolean liked(StandInServer s, String type, String aid, String uid) {
		return !s.rows("praise", p -> p.optString("type").equals(type) && p.optString("aid").equals(aid) && p.optString("uid").equals(uid)).isEmpty();
	}

	static int likes(StandInServer s, String type, String aid) {
		return s.rows("praise", p -> p.optString("type").equals(type) && p.optString("aid").equals(aid)).size();
	}

	static boolean fav(StandInServer s, String type, String aid, String uid) {
		return !s.rows("fav", f -> f.optString("type").equals(type) && f.optString("aid").equals(aid) && f.optString("uid").equals(uid)).isEmpty();
	}

	/** ActivityBean. */
	static JSONObject bean(StandInServer s, JSONObject a, String me) {
		String id = a.optString("id");
		long start = a.optLong("starttime");
		JSONObject o = s.author(o("id", id, "is_cover", !a.optString("image").isEmpty(), "keywords", "", "starttime", start,
				"joinEndTime", start <= now() ? "活动报名已截止" : "报名截止 " + date(start, TIME),
				"applynumber", String.valueOf(applies(s, a, null).size()), "goodnum", String.valueOf(likes(s, "1", id)),
				"is_me", a.optString("uid").equals(me), "is_appoint", false, "isGood", liked(s, "1", id, me),
				"isFavorite", fav(s, "1", id, me), "isApply", !applies(s, a, me).isEmpty()), a.optString("uid"));
		for (String k : new String[] {"subject", "content", "image", "province", "city", "place", "number", "phone"}) set(o, k, a.optString(k));
		return o;
	}

	/** MyActivityBean row of an event. */
	static JSONObject myRow(StandInServer s, JSONObject a) {
		return o("aid", a.optString("id"), "image", a.optString("image").split(",")[0], "subject", a.optString("subject"),
				"docdate", date(a.optLong("starttime"), TIME), "city", a.optString("city"), "place", a.optString("place"),
				"number", a.optInt("number"), "applynumber", applies(s, a, null).size());
	}
}

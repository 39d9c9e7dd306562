// Stand-in for the app's own backend: circle posts ("say"), their comments and a member's posts (api.md §7).
package standin;

import static standin.StandInServer.*;

import java.util.Collections;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

class SayApi {
	static void register(StandInServer s) {
		s.route("say/lists", r -> {
			String me = r.uid();
			return page(r, s.rows("say", x -> visible(s, x, me)), x -> bean(s, x, me));
		});
		s.route("say/getUidSay", r -> {
			String me = r.uid(), uid = r.has("uid") ? r.p("uid") : me;
			JSONObject u = s.user(uid);
			check(u != null, "用户不存在");
			r.msg = uid.equals(me) ? "我的圈子" : u.optString("username") + "的圈子";
			return page(r, s.rows("say", x -> x.optString("uid").equals(uid) && visible(s, x, me)), x -> bean(s, x, me));
		});
		s.route("say/sayReply", r -> {
			String me = r.uid();
			JSONObject x = s.get("say", r.p("rid"), "内容不存在");
			check(visible(s, x, me), "内容不存在");
			JSONObject c = s.add("sayreply", o("rid", x.optString("id"), "uid", me, "reply_content", r.need("reply_content", "请输入评论内容")));
			s.notify(x.optString("uid"), "say", x.optString("id"), s.user(me).optString("username") + " 评论了你的动态", me);
			r.msg = "评论成功";
			return comment(s, c);
		});
	}

	/** Publishes a circle post (article/issue, cate_id 1); is_open "0" = mutual followers only. */
	static JSONObject create(StandInServer s, Req r) {
		String me = r.uid();
		check(r.has("content") || r.has("images"), "请输入内容");
		return s.add("say", o("uid", me, "content", r.p("content"), "images", r.p("images"), "place", r.p("place"),
				"is_open", r.p("is_open").equals("0") ? "0" : "1"));
	}

	static boolean visible(StandInServer s, JSONObject x, String me) {
		String uid = x.optString("uid");
		return x.optString("is_open").equals("1") || uid.equals(me) || s.follows(me, uid) && s.follows(uid, me);
	}

	private static JSONObject comment(StandInServer s, JSONObject c) {
		return o("uid", c.optString("uid"), "username", s.user(c.optString("uid")).optString("username"), "reply_content", c.optString("reply_content"));
	}

	/** GaoCircleBean. */
	private static JSONObject bean(StandInServer s, JSONObject x, String me) throws Exception {
		String id = x.optString("id");
		List<JSONObject> replies = s.rows("sayreply", c -> c.optString("rid").equals(id));
		Collections.reverse(replies);
		JSONArray rd = all(replies, c -> comment(s, c));
		return s.author(o("id", id, "dateline", date(x.optLong("dateline"), "MM-dd HH:mm"), "content", x.optString("content"),
				"images", x.optString("images"), "place", x.optString("place"), "good_num", String.valueOf(ActivityApi.likes(s, "2", id)),
				"reply_num", String.valueOf(replies.size()), "isGood", ActivityApi.liked(s, "2", id, me), "reply_datas", rd), x.optString("uid"));
	}
}

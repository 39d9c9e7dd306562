// Stand-in for the app's own backend: SMS codes (kept and printed, never sent), contacts match, friends, search
// taxonomies, filter conditions, notification settings and the messages the stand-in keeps (api.md §11).
package standin;

import static standin.StandInServer.*;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

class UtilsApi {
	static final String[] MSG_SETTINGS = {"master:消息通知", "follow:关注提醒", "consult:咨询提醒", "comment:评论提醒"};
	static final String[] MSG_KINDS = {"follow:关注提醒", "consult:咨询消息", "activity:活动消息", "say:圈子消息"};

	static void register(StandInServer s) {
		s.route("utils/sendSms", r -> {
			String tel = r.need("tel", "请输入手机号");
			check(tel.matches("1\\d{10}"), "手机号格式不正确");
			check(!r.p("find").equals("true") || s.userByTel(tel) != null, "该手机号未注册");
			s.sendSms(tel);
			r.msg = "验证码已发送";
			return "";
		});
		// all other members; the app matches their phones against the device's contacts
		s.route("utils/addressbookmatch", r -> {
			String me = r.uid();
			return all(s.rows("user", u -> !u.optString("id").equals(me)), u -> s.person(u.optString("id"), me));
		});
		s.route("utils/myGphFriends", r -> {
			String me = r.uid();
			List<String> ids = s.followList(me, false);
			for (String f : s.followList(me, true)) if (!ids.contains(f)) ids.add(f);
			JSONArray a = new JSONArray();
			for (String id : ids) if (matches(s.user(id), r.p("keyword"), "username", "account")) a.put(s.person(id, me));
			return a;
		});
		s.route("utils/searchKeyword", r -> {
			boolean person = r.p("type").equals("2");
			JSONArray ctype = new JSONArray();
			for (String t : person ? ServingApi.TYPES : ConsultApi.TYPES) ctype.put(o("id", t.split(":")[0], "name", t.split(":")[1], "img", ""));
			return o("ctype", ctype, "hotword", person ? "律师,心理咨询,留学,税务" : "合同,离婚,升学,理财");
		});
		s.route("utils/searchCondition", r -> {
			JSONArray price = new JSONArray(), ctype = new JSONArray();
			for (String p : ConsultApi.PRICES) price.put(o("id", p.split(":")[0], "pname", p.split(":")[1], "select", false));
			for (String t : ConsultApi.TYPES) ctype.put(o("id", t.split(":")[0], "name", t.split(":")[1], "select", false));
			return o("price", price, "optype", arr(o("id", "1", "oname", "公开招募", "select", false), o("id", "0", "oname", "定向邀请", "select", false)), "ctype", ctype);
		});
		s.route("utils/getMsgSetting", r -> {
			JSONObject u = r.me();
			if (r.p("update").equals("1")) {
				check(r.p("setting").matches("[01](,[01]){3}"), "参数错误");
				set(u, "msgset", r.p("setting"));
				return "";
			}
			String[] v = u.optString("msgset").split(",");
			JSONArray a = new JSONArray();
			for (int i = 0; i < MSG_SETTINGS.length; i++)
				a.put(o("sign", MSG_SETTINGS[i].split(":")[0], "name", MSG_SETTINGS[i].split(":")[1], "checked", v[i].equals("1")));
			return a;
		});
		// the message centre: a row a kind of message (title, latest text, unread count); a kind's messages, then read
		s.route("message/msgList", r -> {
			String me = r.uid();
			JSONArray a = new JSONArray();
			for (String k : MSG_KINDS) {
				List<JSONObject> l = mine(s, me, k.split(":")[0]);
				if (!l.isEmpty()) a.put(o("type", k.split(":")[0], "title", k.split(":")[1], "content", l.get(0).optString("content"),
						"count", String.valueOf(l.stream().filter(m -> !m.optBoolean("read")).count())));
			}
			return a;
		});
		s.route("message/msgDetails", r -> all(mine(s, r.uid(), r.p("type")),
				m -> o("content", set(m, "read", true).optString("content"), "create_time", date(m.optLong("dateline"), "yyyy-MM-dd HH:mm"))));
	}

	private static List<JSONObject> mine(StandInServer s, String me, String type) {
		return s.rows("msg", m -> m.optString("uid").equals(me) && m.optString("type").equals(type));
	}
}

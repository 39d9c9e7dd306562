// Stand-in for the app's own backend: following members and the black list (api.md §3).
package standin;

import static standin.StandInServer.*;

import java.util.List;
import org.json.JSONObject;

class GroupApi {
	/** me follows fid, leaving the followed member a 关注提醒. */
	static void follow(StandInServer s, String me, String fid) {
		if (!s.follows(me, fid)) {
			s.add("follow", o("uid", me, "fid", fid));
			s.notify(fid, "follow", me, s.user(me).optString("username") + " 关注了你", me);
		}
	}

	static void register(StandInServer s) {
		s.route("group/addFollower", r -> {
			String me = r.uid(), fid = r.need("fid", "参数错误");
			check(s.user(fid) != null, "用户不存在");
			check(!fid.equals(me), "不能关注自己");
			follow(s, me, fid);
			r.msg = "关注成功";
			return "";
		});
		s.route("group/exitFollower", r -> {
			String me = r.uid(), fid = r.need("fid", "参数错误");
			s.table("follow").removeIf(f -> f.optString("uid").equals(me) && f.optString("fid").equals(fid));
			r.msg = "已取消关注";
			return "";
		});
		s.route("black/addBlackUser", r -> {
			String me = r.uid(), buid = r.need("buid", "参数错误");
			check(s.user(buid) != null && !buid.equals(me), "用户不存在");
			if (list(s, me, buid).isEmpty()) s.add("black", o("uid", me, "black_uid", buid));
			return "";
		});
		s.route("black/memberBlackList", r -> {
			String me = r.uid();
			List<JSONObject> l = list(s, me, null);
			return o("count", String.valueOf(l.size()), "datas", page(r, l, b -> set(s.person(b.optString("black_uid"), me), "black_uid", b.optString("black_uid"))));
		});
		s.route("black/delBlackUser", r -> {
			String me = r.uid(), buid = r.need("buid", "参数错误");
			s.table("black").removeIf(b -> b.optString("uid").equals(me) && b.optString("black_uid").equals(buid));
			r.msg = "已移出黑名单";
			return "";
		});
	}

	private static List<JSONObject> list(StandInServer s, String me, String buid) {
		return s.rows("black", b -> b.optString("uid").equals(me) && (buid == null || b.optString("black_uid").equals(buid)));
	}
}

// Stand-in for the app's own backend: the shared publish / edit / favourite / report / view-count calls (api.md §5).
package standin;

import static standin.StandInServer.*;

import org.json.JSONObject;

class ArticleApi {
	static void register(StandInServer s) {
		// cate_id 1 circle post, 3 event, 4 consult
		s.route("article/issue", r -> {
			String cate = r.p("cate_id");
			JSONObject x = cate.equals("3") ? ActivityApi.create(s, r) : cate.equals("4") ? ConsultApi.create(s, r)
					: cate.equals("1") ? SayApi.create(s, r) : null;
			check(x != null, "参数错误");
			r.msg = "发布成功";
			return o("id", x.optString("id"));
		});
		s.route("article/update", r -> {
			JSONObject c = ConsultApi.edit(s, r);
			r.msg = "修改成功";
			return o("id", c.optString("id"), "cid", c.optString("id"));
		});
		// favourite toggle: answers the new state
		s.route("article/keepArticle", r -> {
			String me = r.uid(), type = r.p("type").equals("2") ? "2" : "1";
			JSONObject x = s.get(type.equals("2") ? "consult" : "activity", r.p("aid"), "内容不存在");
			boolean on = !ActivityApi.fav(s, type, x.optString("id"), me);
			if (on) s.add("fav", o("type", type, "aid", x.optString("id"), "uid", me));
			else s.table("fav").removeIf(f -> f.optString("type").equals(type) && f.optString("aid").equals(x.optString("id")) && f.optString("uid").equals(me));
			r.msg = on ? "收藏成功" : "已取消收藏";
			return arr(on);
		});
		s.route("article/reprot", r -> {
			s.add("report", o("uid", r.uid(), "atype", r.p("atype"), "aid", r.need("aid", "参数错误"), "message", r.need("message", "请选择举报原因")));
			r.msg = "举报成功";
			return "";
		});
		s.route("article/view", r -> {
			JSONObject c = s.get("consult", r.p("aid"), "咨询不存在");
			set(c, "viewnum", c.optInt("viewnum") + 1);
			return "";
		});
		s.route("article/additional", r -> {
			JSONObject c = ConsultApi.own(s, r);
			String add = r.need("add_content", "请输入补充内容");
			set(c, "add_content", add);
			ConsultApi.log(c, "补充需求", add);
			r.msg = "补充需求成功";
			return "";
		});
	}
}

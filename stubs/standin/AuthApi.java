// Stand-in for the app's own backend: sign-up, log-in, password and phone, profile updates (api.md §1).
package standin;

import static standin.StandInServer.*;

import org.json.JSONObject;

class AuthApi {
	static void register(StandInServer s) {
		// api/member/register/t/account|password|profile (ThinkPHP path param t)
		s.route("member/register", r -> {
			String t = r.p("t");
			if (t.equals("profile")) {
				JSONObject u = r.me();
				for (String k : new String[] {"profession", "interest", "resource", "inprovince", "lng", "lat"})
					if (r.params.containsKey(k)) set(u, k, r.p(k));
				for (String f : r.p("fid").split(","))
					if (s.user(f) != null && !f.equals(u.optString("id"))) GroupApi.follow(s, u.optString("id"), f);
				return "";
			}
			String tel = r.need("account", "请输入手机号"), pw = r.need("password", "请输入密码");
			check(pw.length() >= 6, "密码不能少于6位");
			if (t.equals("password")) {
				JSONObject u = s.userByTel(tel);
				check(u != null, "该手机号未注册");
				s.checkSms(tel, r.p("verCode"));
				set(u, "password", pw);
				r.msg = "密码重置成功";
				return "";
			}
			check(s.userByTel(tel) == null, "该手机号已注册");
			s.checkSms(tel, r.p("verCode"));
			r.msg = "注册成功";
			return o("uid", s.register(tel, pw).optString("id"));
		});
		s.route("member/login", r -> {
			String token = s.login(r.p("account"), r.p("password"));
			r.msg = "登录成功";
			return info(s, s.user(s.tokens.get(token)), token);
		});
		s.route("member/resetPwd", r -> {
			JSONObject u = r.me();
			check(u.optString("password").equals(r.p("oldPassword")), "原密码错误");
			String pw = r.need("newPassword", "请输入新密码");
			check(pw.length() >= 6, "密码不能少于6位");
			check(pw.equals(r.p("rePassword")), "两次输入的密码不一致");
			set(u, "password", pw);
			r.msg = "修改成功";
			return "";
		});
		s.route("member/resetTel", r -> {
			JSONObject u = r.me();
			String tel = r.need("newNumber", "请输入手机号");
			try { // BindPhoneActivity reads a refusal from info_data
				for (JSONObject o : s.table("user"))
					check(o == u || !tel.equals(o.optString("bind_phone")) && !tel.equals(o.optString("account")), "该手机号已被绑定");
				s.checkSms(tel, r.p("verifyCode"));
			} catch (Fail f) {
				return o("status", "0", "message", f.getMessage());
			}
			set(u, "bind_phone", tel);
			r.msg = "绑定成功";
			return o("status", "1", "message", "绑定成功");
		});
		s.route("member/bind_third_party", r -> {
			JSONObject u = r.me();
			String from = r.need("from", "参数错误"), id = r.need("openid", "参数错误");
			for (JSONObject o : s.table("user"))
				check(o == u || !id.equals(o.optString("openid_" + from)), "用户标识已存在");
			set(u, "openid_" + from, id);
			set(u.optJSONObject("third_party"), from, true);
			r.msg = "绑定成功";
			return "";
		});
		s.route("member/updateUinfo", r -> {
			JSONObject u = r.me();
			check(r.p("adept").split(",").length <= 3, "最多选择3个专长");
			check(!r.params.containsKey("username") || r.has("username"), "昵称不能为空");
			for (String k : new String[] {"username", "profession", "adept_remark", "gender", "inprovince", "incity", "remark",
					"avatar_img", "adept", "aid", "apid"})
				if (r.params.containsKey(k)) set(u, k, r.p(k));
			r.msg = "保存成功";
			return info(s, u, r.p("token"));
		});
	}

	/** What log-in answers and the app keeps in its preferences. */
	static JSONObject info(StandInServer s, JSONObject u, String token) {
		JSONObject o = o("token", token, "uptoken", "standin-" + u.optString("id"), "easemob_user", "u" + u.optString("id"),
				"emailstatus", "0", "avatarstatus", u.optString("avatar_img").equals(s.defaultAvatar) ? "0" : "1", "mobilestatus", "1",
				"is_bind_phone", !u.optString("bind_phone").isEmpty(), "third_party", u.optJSONObject("third_party").toString());
		for (String k : new String[] {"uid", "account", "username", "realstatus", "m_level", "avatar_img", "gender", "incity",
				"profession", "interest", "remark", "inprovince", "resource", "easemob_pass", "bind_phone", "bgimg", "adept",
				"adept_remark", "permtype"})
			set(o, k, u.optString(k));
		return o;
	}
}

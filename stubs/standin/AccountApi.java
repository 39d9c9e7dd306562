// Stand-in for the app's own backend: orders, payment, wallet balance, details and withdrawals (api.md §10).
// Only the wallet can pay here: a payment that needs an outside payer (Alipay, WeChat...) answers unpaid.
package standin;

import static standin.StandInServer.*;

import java.util.List;
import org.json.JSONObject;

class AccountApi {
	static void register(StandInServer s) {
		s.route("order/createorder", r -> {
			check(r.d("price") > 0, "请输入金额");
			return order(s, s.add("order", o("uid", r.uid(), "cid", r.need("cid", "参数错误"), "ordertype", r.p("ordertype"), "price", fee(r.d("price")), "status", "0")));
		});
		s.route("order/order_additional", r -> {
			JSONObject c = ConsultApi.own(s, r);
			check(c.optInt("status") != 5 && c.optInt("status") != 6, "该咨询已结束");
			check(r.d("price") > 0, "请输入追加金额");
			check(r.d("price") <= r.me().optDouble("balance"), "余额不足");
			return order(s, s.add("order", o("uid", r.uid(), "cid", c.optString("id"), "ordertype", "additional", "price", fee(r.d("price")), "status", "0")));
		});
		// Pays an order ("oid"), or by "cid" the user's open order for it or the escrow of the user's chosen consult.
		// paytype "balance" (or none) = the wallet; any other payer can't be reached here and answers unpaid.
		s.route("order/pay", r -> {
			String me = r.uid();
			JSONObject ord = r.has("oid") ? s.get("order", r.p("oid"), "订单不存在") : null;
			if (ord == null) {
				List<JSONObject> l = s.rows("order", x -> x.optString("uid").equals(me) && x.optString("cid").equals(r.p("cid")) && x.optString("status").equals("0"));
				JSONObject c = s.find("consult", r.p("cid"));
				if (!l.isEmpty()) ord = l.get(0);
				else if (c != null && c.optString("uid").equals(me) && c.optInt("status") == 3)
					ord = s.add("order", o("uid", me, "cid", c.optString("id"), "ordertype", "consult", "price", fee(c.optDouble("advisory_fee") - c.optDouble("paid")), "status", "0"));
				check(ord != null, "订单不存在");
			}
			check(ord.optString("uid").equals(me), "订单不存在");
			check(ord.optString("status").equals("0"), "订单已支付");
			check(!r.has("paytype") || r.p("paytype").equals("balance"), "支付未完成");
			s.money(me, -ord.optDouble("price"), "支付订单" + ord.optString("id"));
			set(ord, "status", "1");
			JSONObject c = s.find("consult", ord.optString("cid"));
			if (c != null && ord.optString("ordertype").matches("consult|additional"))
				ConsultApi.paid(s, c, ord.optString("ordertype"), ord.optDouble("price"));
			r.msg = "支付成功";
			return set(order(s, ord), "balance", r.me().optString("balance"));
		});
		s.route("account/userbalance", r -> {
			JSONObject u = r.me();
			return o("balance", u.optString("balance"), "realname", u.optString("realname"), "telephone", u.optString("bind_phone"));
		});
		s.route("account/detaillist", r -> {
			String me = r.uid();
			return page(r, s.rows("money", m -> m.optString("uid").equals(me)), m -> o("type", m.optString("type"), "diffprice", m.optString("diffprice"),
					"reason", m.optString("reason"), "operatedate", date(m.optLong("dateline"), "yyyy-MM-dd HH:mm")));
		});
		s.route("account/withdraw", r -> {
			JSONObject u = r.me();
			String bank = r.need("bankname", "请输入开户银行");
			r.need("bankcardno", "请输入银行卡号");
			double price = r.d("price");
			check(price > 0, "请输入提现金额");
			check(price <= u.optDouble("balance"), "提现金额超过余额");
			s.money(u.optString("id"), -price, "提现到" + bank);
			s.add("withdraw", o("uid", u.optString("id"), "bankname", bank, "bankcardno", r.p("bankcardno"), "price", fee(price)));
			r.msg = "申请成功";
			return "";
		});
	}

	/** An order as the pay screen reads it (ConsultBean fields). */
	private static JSONObject order(StandInServer s, JSONObject ord) {
		JSONObject c = ord.optString("ordertype").matches("consult|additional") ? s.find("consult", ord.optString("cid")) : null;
		return o("oid", ord.optString("id"), "cid", ord.optString("cid"), "ordertype", ord.optString("ordertype"), "price", ord.optString("price"),
				"advisory_fee", ord.optString("price"), "status", ord.optString("status"), "uid", ord.optString("uid"),
				"subject", c == null ? "订单支付" : c.optString("subject"), "content", c == null ? "" : c.optString("content"),
				"type_name", c == null ? "" : ConsultApi.find(ConsultApi.TYPES, c.optString("type")).split(":")[1],
				"days", c == null ? "" : String.valueOf(Math.max(0, (c.optLong("end_time") - now() + 86399) / 86400)),
				"psu", c == null ? "" : ConsultApi.link(c.optString("id")), "submitdate", date(ord.optLong("dateline"), "yyyy-MM-dd HH:mm"));
	}
}

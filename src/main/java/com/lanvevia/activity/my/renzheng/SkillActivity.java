/*
 * Shows the signed-in user's skill verifications. On start it posts the stored token with type "3"
 * to the verify list endpoint and parses the returned JSON array into SkillBean objects. It then
 * draws one LeftRightLayout row per bean, showing its name and numeric status. Back returns to the
 * verification screen, and add opens the skill-adding screen while keeping this one open.
 */
package com.lanvevia.activity.my.renzheng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.my.MyRenZhengActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.JsonUtils;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.LeftRightLayout;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 技能认证
 * 
 */
public class SkillActivity extends BaseActivity {
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.tv_register)
	TextView tv_register;
	@ViewInject(R.id.ll_renzheng_skill)
	LinearLayout ll_renzheng_skill;

	/**
	 * Cleared at the start of each successful response, so a repeated load does not append
	 * duplicates.
	 */
	private List<SkillBean> skillBeans = new ArrayList<SkillBean>();

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.my_renzheng_skill);
	}

	@Override
	protected void initDate() {
		tv_title.setText("技能认证");
		tv_register.setVisibility(View.INVISIBLE);
		RequestParams param = new RequestParams();
		param.addBodyParameter("token", app.getSetting().getString("token", ""));
		param.addBodyParameter("type", "3");
		newNetData("api/verify/verifyList", param, new MyRequestCallBack(mActivity) {

			@Override
			public void success(String info_data) {
				skillBeans.clear();
				int i = 0;
				try {
					JSONArray jsonArray = new JSONArray(info_data);
					for (i = 0; i < jsonArray.length(); i++) {
						SkillBean bean = JsonUtils.fromJson(jsonArray.get(i).toString(), SkillBean.class);
						skillBeans.add(bean);
					}
					// Old rows are removed only after the whole array has parsed. A JSONException
					// part way through skips the redraw and leaves the previous rows on screen,
					// while skillBeans holds only the entries parsed so far.
					ll_renzheng_skill.removeAllViews();
					for (i = 0; i < skillBeans.size(); i++) {
						LeftRightLayout myWidget = new LeftRightLayout(mActivity);
						myWidget.setTitle(skillBeans.get(i).name);
						// status must be an integer string such as "1". Any other value makes
						// parseInt throw NumberFormatException, which the JSONException catch
						// below does not handle.
						myWidget.setState(Integer.parseInt(skillBeans.get(i).status));
						ll_renzheng_skill.addView(myWidget);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	@OnClick({ R.id.iv_back, R.id.tv_add_skill })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outActivity(new Intent(mActivity, MyRenZhengActivity.class), true);
			break;
		case R.id.tv_add_skill:// 添加技能
			inActivity(new Intent(mActivity, AddSkillActivity.class), false);
			break;
		default:
			break;
		}
	}

	/**
	 * Field names are the JSON keys that JsonUtils.fromJson maps into; every value arrives as a
	 * string.
	 */
	public class SkillBean {
		public String name;
		public String type;
		public String status;
	}
}

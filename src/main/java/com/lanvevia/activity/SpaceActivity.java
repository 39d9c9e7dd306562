/*
 * Profile page for the user whose id comes in the "uid" extra. initDate loads the profile with the
 * stored token and fills the header, counts and up to three recent images. Each load also puts the
 * current follow state into the activity result. Clicks open related lists, a chat, or toggle
 * following. The chat and follow actions run only once a profile has loaded, and following reloads
 * the page afterwards.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.activity.find.GaoCircleDetailsActivity;
import com.lanvevia.activity.msg.hx.activity.ChatActivity;
import com.lanvevia.activity.my.MyShouCangActivity;
import com.lanvevia.activity.my.OtherFansActivity;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.utils.MyRequestCallBack;
import com.lanvevia.widght.CircleImageView;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户空间(他人主页), extra uid
 * 返回 RESULT_OK, isFollowed 是否已关注
 */
public class SpaceActivity extends BaseActivity {

	@ViewInject(R.id.iv_space_header)
	private ImageView iv_space_header;
	@ViewInject(R.id.civ_space_header)
	private CircleImageView civ_space_header;
	@ViewInject(R.id.tv_name)
	private TextView tv_name;
	@ViewInject(R.id.tv_activity_count)
	private TextView tv_activity_count;
	@ViewInject(R.id.tv_consult_count)
	private TextView tv_consult_count;
	@ViewInject(R.id.tv_fans_count)
	private TextView tv_fans_count;
	@ViewInject(R.id.riv_image1)
	private ImageView riv_image1;
	@ViewInject(R.id.riv_image2)
	private ImageView riv_image2;
	@ViewInject(R.id.riv_image3)
	private ImageView riv_image3;
	@ViewInject(R.id.ll_space_buttom)
	private LinearLayout ll_space_buttom;
	@ViewInject(R.id.tv_add_fans)
	private TextView tv_add_fans;

	private String uid;
	/**
	 * Stays null until the first successful load; several click branches check it before use.
	 */
	private JSONObject info;
	private boolean isFollowed;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.he_of_space);
		uid = getIntent().getStringExtra("uid");
	}

	// 每次回到页面刷新资料和关注状态(登录后返回也会刷新)
	@Override
	protected void initDate() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", app.getSetting().getString("token", ""));
		params.addBodyParameter("uid", uid);
		newNetData("Api/Member/getMemberInfo", params, new MyRequestCallBack(mActivity) {
			@Override
			public void success(String info_data) {
				try {
					// If parsing fails, the previous info and the views are kept.
					info = new JSONObject(info_data);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				if (!TextUtils.isEmpty(info.optString("bgimg")))
					app.getImageLoader().displayImage(info.optString("bgimg"), iv_space_header);
				if (!TextUtils.isEmpty(info.optString("avatar_img")))
					app.getImageLoader().displayImage(info.optString("avatar_img") + "-avatar", civ_space_header);
				tv_name.setText(info.optString("username"));
				tv_activity_count.setText("活动 " + info.optString("activity_count"));
				tv_consult_count.setText("付费 " + info.optString("consult_count"));
				tv_fans_count.setText("粉丝 " + info.optString("fans"));
				// 圈子里最近的三张图
				String[] images = info.optString("say_images").split(",");
				ImageView[] rivs = { riv_image1, riv_image2, riv_image3 };
				for (int i = 0; i < rivs.length; i++) {
					boolean has = i < images.length && !TextUtils.isEmpty(images[i]);
					rivs[i].setVisibility(has ? View.VISIBLE : View.GONE);
					if (has)
						app.getImageLoader().displayImage(images[i], rivs[i]);
				}
				// 自己的空间不显示私信和关注
				ll_space_buttom.setVisibility(uid.equals(app.getSetting().getString("uid", "")) ? View.GONE : View.VISIBLE);
				isFollowed = info.optBoolean("is_follow");
				tv_add_fans.setText(isFollowed ? "已关注" : "+ 关注");
				// The result is refreshed on every load, so the caller gets the latest follow
				// state however the page is left.
				setResult(RESULT_OK, new Intent().putExtra("isFollowed", isFollowed));
			}
		});
	}

	@Override
	@OnClick({ R.id.iv_back, R.id.ll_activity, R.id.ll_consult, R.id.ll_fens_count, R.id.rl_images, R.id.tv_sixin, R.id.tv_add_fans })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			outFinsh();
			break;
		case R.id.ll_activity:// 他的活动
		// Falls through to the activity branch; the "title" extra tells the two lists apart.
		case R.id.ll_consult:// 他的付费
			if (info != null)
				inActivity(new Intent(mActivity, MyShouCangActivity.class).putExtra("uid", uid)
						.putExtra("title", v.getId() == R.id.ll_activity ? "otherActivity" : "otherConsult")
						.putExtra("titlemsg", info.optString("username")), false);
			break;
		case R.id.rl_images:// 他的圈子
			inActivity(new Intent(mActivity, GaoCircleDetailsActivity.class).putExtra("uid", uid), false);
			break;
		case R.id.ll_fens_count:// 他的粉丝
			inActivity(new Intent(mActivity, OtherFansActivity.class).putExtra("title", "他的粉丝").putExtra("uid", uid), false);
			break;
		case R.id.tv_sixin:// 私信
			if (info != null && isLogin()) {
				Intent intent = new Intent(mActivity, ChatActivity.class);
				intent.putExtra("userId", info.optString("easemob_user"));
				intent.putExtra("username", info.optString("username"));
				intent.putExtra("toOther", uid);
				startActivity(intent);
			}
			break;
		case R.id.tv_add_fans:// 关注/取消关注
			if (info != null && isLogin()) {
				RequestParams params = new RequestParams();
				params.addBodyParameter("token", app.getSetting().getString("token", ""));
				params.addBodyParameter("fid", uid);
				// The endpoint is chosen from the current state. The success toast reads
				// isFollowed before initDate reloads it, so the message matches the action just
				// taken.
				newNetData(isFollowed ? "Api/group/exitFollower" : "Api/group/addFollower", params,
						new MyRequestCallBack(mActivity) {
							@Override
							public void success(String info_data) {
								app.toast(isFollowed ? "取消关注" : "关注成功");
								initDate();
							}
						});
			}
			break;
		default:
			break;
		}
	}
}

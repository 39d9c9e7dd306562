/*
 * Home screen that hosts three fragments in one container and switches between them with a radio
 * group. All three are added at startup, and the two not in view are hidden. A tab change hides
 * the current fragment, shows the chosen one, and refreshes the message icon on all three. Detail
 * screens opened from the lists return edited items through onActivityResult, which replaces them
 * in the fragments' lists.
 */
package com.lanvevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lanvevia.bean.json.ActivityBean;
import com.lanvevia.bean.json.ConsultBean;
import com.lanvevia.fargment.Four;
import com.lanvevia.fargment.One;
import com.lanvevia.fargment.Two;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 首页：活动 / 咨询 / 发布 / 发现
 */
public class HomeActivity extends BaseActivity {
	/**
	 * Both static fields point to the same activity and are assigned together in initView.
	 */
	public static HomeActivity mHomeActivity;
	public static HomeActivity instance;
	@ViewInject(R.id.home_main_radio)
	RadioGroup home_main_radio;
	private One one = new One();
	private Two two = new Two();
	private Four four = new Four();
	private Fragment mCurrent;

	/** 1000：收到推送(TalkReceiver)；8000：打开了会话(ConversationStaticActivity)。刷新消息图标 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showMsg();
		}
	};
	/**
	 * An alias of mHandler, so a message sent to either refreshes the icon in the same way,
	 * whatever its what value.
	 */
	public Handler handler = mHandler;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.home_activity);
		mHomeActivity = instance = this;
		if (app.getUrlSharedPreferences().getBoolean("isOneHome", true)) {
			startActivity(new Intent(mActivity, Home3Activity.class));// 首次进入的介绍
		}
	}

	@Override
	protected void addListener() {
		super.addListener();
		home_main_radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than rb_one or rb_two selects four.
				Fragment f = checkedId == R.id.rb_one ? one : checkedId == R.id.rb_two ? two : four;
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (mCurrent != null) {
					ft.hide(mCurrent);
				}
				// commitNow applies the change at once, so mCurrent and showMsg see the new state.
				ft.show(f).commitNow();// 三个页面在打开时已建好
				mCurrent = f;
				showMsg();
			}
		});
		// 三个页面打开时即建好(网页的 startmyapp 路由要用 Two.instance),先显示第一个
		getSupportFragmentManager().beginTransaction().add(R.id.home_fl_content, one).add(R.id.home_fl_content, two)
				.add(R.id.home_fl_content, four).hide(two).hide(four).commitNow();
		home_main_radio.check(R.id.rb_one);
	}

	@Override
	protected void initDate() {
		showMsg();
	}

	/** 有未读推送(isRead)时消息图标显示小红点 */
	private void showMsg() {
		int icon = app.getSetting().getBoolean("isRead", false) ? R.drawable.icon_msg_y : R.drawable.icon_msg_n;
		// A fragment's icon view stays null until its view is created, so null entries are
		// skipped.
		for (ImageView iv : new ImageView[] { one.iv_right, two.iv_right, four.iv_right }) {
			if (iv != null) {
				iv.setImageResource(icon);
			}
		}
	}

	@OnClick({ R.id.tv_publish })
	@Override
	public void onClick(View v) {
		startActivity(new Intent(mActivity, Home2Activity.class));// 发布：咨询或活动
	}

	/**
	 * 1：活动详情(One、PublishActivity 打开)；2：咨询详情(Two、PublishConsultActivity 打开)。
	 * 返回 position 和修改后的条目，更新列表；新发布的咨询没有 position，重新加载咨询列表
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs whatever the result code is, so a request-2 return with no data always reloads the
		// consult list from the first page.
		if (requestCode == 2 && data == null) {
			two.getData(true);// 新发布的咨询(详情无 position)：从第一页重新加载
			return;
		}
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		int position = data.getIntExtra("position", -1);
		// A missing "position" extra gives -1 and fails the bounds test, so nothing is replaced.
		if (requestCode == 1 && position >= 0 && position < one.activitys.size()) {
			one.activitys.set(position, (ActivityBean) data.getSerializableExtra("activityBean"));
			one.mOneAdapter.notifyDataSetChanged();
		} else if (requestCode == 2 && position >= 0 && position < two.consultBeans.size()) {
			two.consultBeans.set(position, (ConsultBean) data.getSerializableExtra("consultBean"));
			two.mTwoAdapter.notifyDataSetChanged();
		}
	}
}

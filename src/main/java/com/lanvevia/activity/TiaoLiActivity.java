/*
 * Terms page that keeps every section in the layout and shows only those whose tag equals the
 * "type" extra.
 */
package com.lanvevia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvevia.R;
import com.lanvevia.base.BaseActivity;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 条例: 布局里每段条款的 tag 是它的 type, 只显示与 "type" 相同的那段。
 */
public class TiaoLiActivity extends BaseActivity {

	@ViewInject(R.id.ll_tiaoli)
	LinearLayout ll_tiaoli;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_tiaoli);
	}

	@Override
	protected void addListener() {
		super.addListener();
		String type = getIntent().getStringExtra("type");
		for (int i = 0; i < ll_tiaoli.getChildCount(); i++) {
			View child = ll_tiaoli.getChildAt(i);
			// Each child's tag is compared with equals, so a missing "type" extra (null) hides
			// every section.
			child.setVisibility(child.getTag().equals(type) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void initDate() {
	}
}

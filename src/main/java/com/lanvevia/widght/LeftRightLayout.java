/*
 * A LinearLayout that inflates a fixed row layout into itself and offers setters for its title
 * text and a state label. Every constructor builds the child views before any setter can use them.
 */
package com.lanvevia.widght;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevia.R;

public class LeftRightLayout extends LinearLayout {
	private TextView tv_title;
	private TextView tv_is_state;

	public LeftRightLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	public LeftRightLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();

	}

	public LeftRightLayout(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Inflating with this as the root attaches the row's children to this layout, so the
		// findViewById lookups below search those children.
		View view = View.inflate(getContext(), R.layout.ui_my_renzheng_jineng, this);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_is_state = (TextView) view.findViewById(R.id.tv_is_state);
	}

	public void setTitle(String title){
		tv_title.setText(title);
	}
	
	/**
	 * Only 0 and 1 are handled; any other value leaves the label's text and color as they were.
	 */
	public void setState(int type){
		switch (type) {
		case 0:
			tv_is_state.setTextColor(Color.GRAY);
			tv_is_state.setText("认证中");
			break;
		case 1:
			tv_is_state.setTextColor(0xffff8009);
			tv_is_state.setText("已认证");
			break;
		}
	}
}

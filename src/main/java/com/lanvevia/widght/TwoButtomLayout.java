/*
 * A LinearLayout that inflates a row with a circular header image, a name and a count, and fills
 * them from a ConsultType. Only the ConsultType constructor assigns the model before initView
 * runs, so only that path shows data as soon as the view is created. With the other constructors
 * the views stay empty until the setters are called or the public field is set and setStyle is
 * invoked.
 */
package com.lanvevia.widght;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvevia.R;
import com.lanvevia.bean.json.ConsultType;
import com.lanvevia.utils.MLog;

public class TwoButtomLayout extends LinearLayout {
	private RelativeLayout mClick;
	private CircleImageView mHeader;
	private TextView mName;
	public ConsultType mConsultType;
	private TextView mCount;

	public TwoButtomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public TwoButtomLayout(Context context, ConsultType consultType) {
		super(context);
		mConsultType = consultType;
		initView();
	}

	public TwoButtomLayout(Context context) {
		super(context);
		initView();
	}

	public TwoButtomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.two_buttom_layout, this, true);
		mClick = (RelativeLayout) view.findViewById(R.id.rl_click);
		mName = (TextView) view.findViewById(R.id.tv_name);
		mHeader = (CircleImageView) view.findViewById(R.id.civ_header);
		mCount = (TextView) view.findViewById(R.id.tv_count);

		// The field is non-null here only when the ConsultType constructor assigned it just before
		// calling initView.
		if (mConsultType != null) {
			setHeaderTitle(mConsultType.name);
			setCount(mConsultType.typecount);
			setStyle();
			MLog.e(mConsultType.isSelect+":::"+mConsultType.name+":::"+mConsultType.typecount);
		}

	}

	/**
	 * Picks the header fill and border colors from isSelect, and throws if no ConsultType has been
	 * set through the constructor or the public field.
	 */
	public void setStyle() {
		if (mConsultType == null) {
			throw new RuntimeException("ConsultType is null");
		}
		if (mConsultType.isSelect) {
			mHeader.setImageResource(R.color.zhuti);
			mHeader.setBorderColor(getResources().getColor(R.color.qianzhuti));
		} else {
			mHeader.setImageResource(R.color.qianlv);
			mHeader.setBorderColor(getResources().getColor(R.color.lv));
		}
	}

	public void setHeaderTitle(String text) {
		mName.setText(text);
	}
	public void setCount(String text) {
		mCount.setText(text);
	}
}

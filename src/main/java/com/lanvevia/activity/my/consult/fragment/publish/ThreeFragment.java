/*
 * Logs a creation message using the inherited TAG when its view is requested; it builds no view
 * (returns null) and loads no data.
 */
package com.lanvevia.activity.my.consult.fragment.publish;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvevia.base.BaseFragment;
import com.lanvevia.utils.MLog;

public class ThreeFragment extends BaseFragment {
	@Override
	protected View initView(LayoutInflater inflater) {
		MLog.e(TAG + "我被创建");
		return null;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

	}
}

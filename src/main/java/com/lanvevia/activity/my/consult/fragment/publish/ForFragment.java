package com.lanvevia.activity.my.consult.fragment.publish;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvevia.base.BaseFragment;

public class ForFragment extends BaseFragment {
	@Override
	protected View createView(LayoutInflater inflater) {
		logger.log(tag + "我被创建");
		return null;
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {

	}
}

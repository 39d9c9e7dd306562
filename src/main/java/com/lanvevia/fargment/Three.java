/*
 * A deprecated fragment that only inflates its layout. initData is empty, so it shows static
 * content with no data setup.
 */
package com.lanvevia.fargment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.lanvevia.R;
import com.lanvevia.base.BaseFragment;

@Deprecated
public class Three extends BaseFragment{

	@Override
	public void initData(Bundle savedInstanceState) {
		
	}

	@Override
	public View initView(LayoutInflater inflater) {
		View view = View.inflate(mContext,R.layout.three_fragment, null);
		return view;
	}

}

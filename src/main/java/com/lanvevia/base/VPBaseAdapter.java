/*
 * Base ViewPager adapter over a list. instantiateItem hands off to getVPView and uses the returned
 * view itself as the page key. destroyItem removes that view, and getItemPosition makes every page
 * be rebuilt after each change.
 */
package com.lanvevia.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 适配器基类:getVPView 生成页面并加入 container
 */
public abstract class VPBaseAdapter<T> extends PagerAdapter {
	protected List<T> mData;

	public VPBaseAdapter(Context context, List<T> data) {
		mData = data;
	}

	/**
	 * Must add the view to container and return that same view, because isViewFromObject compares
	 * by identity.
	 */
	public abstract View getVPView(ViewGroup container, int position);

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return getVPView(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/** notifyDataSetChanged 时重建页面 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}

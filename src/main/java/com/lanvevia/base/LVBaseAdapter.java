/*
 * Base for list adapters: it keeps the caller's List, reports its size and items, and leaves
 * getView to subclasses.
 */
package com.lanvevia.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类
 */
public abstract class LVBaseAdapter<T> extends BaseAdapter {
	protected Context context;
	/**
	 * Kept by reference, so callers edit the list and then call notifyDataSetChanged. A null list
	 * counts as zero rows.
	 */
	protected List<T> list;

	public LVBaseAdapter(Context context, List<T> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
}

/*
 * Adds nothing to LVBaseAdapter; subclasses still supply getView.
 */
package com.lanvevia.base;

import android.content.Context;

import java.util.List;

/**
 * 同 LVBaseAdapter
 */
public abstract class BaseListAdapter<T> extends LVBaseAdapter<T> {

	public BaseListAdapter(Context context, List<T> list) {
		super(context, list);
	}
}

// Replacement for the PullToRefresh library (com.handmark.pulltorefresh) in this project: a PullToRefreshBase
// around a ListView whose single header row is the loading row (so item positions start at 1, as the callers
// expect). Reports OnLastItemVisibleListener when a scroll stops with the last row on screen.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		lv.setId(android.R.id.list); // the layout's id and visibility belong to this outer view
		lv.setVisibility(VISIBLE);
		FrameLayout header = new FrameLayout(context);
		header.addView(mLoadingView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lv.addHeaderView(header, null, false);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				if (state == SCROLL_STATE_IDLE && mLastItemVisible && mLastItemListener != null) {
					mLastItemListener.onLastItemVisible();
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				mLastItemVisible = total > 0 && first + visible >= total;
			}
		});
		return lv;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView lv = getRefreshableView();
		return lv.getChildCount() == 0
				|| (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}

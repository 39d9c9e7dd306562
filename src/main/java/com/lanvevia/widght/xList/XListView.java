package com.lanvevia.widght.xList;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a refresh header (row 0, shown while refreshing) and a "load more" footer.
 * Pulling down from the top by more than 60dp and letting go asks for a refresh; tapping the
 * footer, or a scroll that stops with the footer in sight, asks for more.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * header and footer are the TextViews inside their row boxes; hiding them collapses the rows.
	 */
	private final TextView header, footer;
	private XListViewListener listener;
	/**
	 * Each flag keeps its request from firing twice until stopRefresh or stopLoading clears it.
	 */
	private boolean refreshing, loading;
	/**
	 * Y of the last finger down, compared with the lift to measure a pull.
	 */
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = addRow(true);
		header.setText("正在刷新...");
		header.setVisibility(GONE);
		footer = addRow(false);
		footer.setVisibility(GONE);
		// The footer row is not selectable as an item, so taps reach only this listener.
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// A caller that sets its own scroll listener replaces this one, and scrolling no longer
		// loads more.
		setOnScrollListener(this);
		// Sets the footer text and clears both flags.
		stopRefresh();
	}

	/** The text sits in a box so that hiding it leaves a row of no height. */
	private TextView addRow(boolean isHeader) {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, 30, 0, 30);
		LinearLayout box = new LinearLayout(getContext());
		box.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (isHeader) {
			addHeaderView(box, null, false);
		} else {
			addFooterView(box, null, false);
		}
		return text;
	}

	public void setXListViewListener(XListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * The footer's visibility is also what allows loadMore, by tap or by scroll.
	 */
	public void setPullLoadEnable(boolean enable) {
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	/** Ends a refresh or a load, whichever is running (the screens call either one after both). */
	public void stopRefresh() {
		// Both flags are cleared, whichever request was running.
		refreshing = false;
		loading = false;
		header.setVisibility(GONE);
		footer.setText("加载更多");
	}

	public void stopLoading() {
		stopRefresh();
	}

	/**
	 * Watches the gesture here before the list handles it; the event always goes on to super, so
	 * the list still scrolls.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0 && listener != null && !refreshing
				&& ev.getY() - downY > 60 * getResources().getDisplayMetrics().density) {
			// The pull must start and end with row 0 (the header) visible and be longer than 60
			// dp, which is 120 px at density 2.
			refreshing = true;
			header.setVisibility(VISIBLE);
			listener.onRefresh();
		}
		return super.dispatchTouchEvent(ev);
	}

	private void loadMore() {
		// Needs the footer shown, a listener, and no load running.
		if (footer.getVisibility() == VISIBLE && listener != null && !loading) {
			loading = true;
			footer.setText("正在加载...");
			listener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The last visible position is the footer, because getCount includes the header and the
		// footer. A list shorter than the screen asks for more on every stop.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	/**
	 * Required by OnScrollListener; nothing to do while scrolling.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface XListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}

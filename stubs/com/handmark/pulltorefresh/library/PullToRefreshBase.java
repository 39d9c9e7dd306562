// Replacement for the PullToRefresh library (com.handmark.pulltorefresh) in this project: a vertical layout
// holding the refreshable view T. A downward drag that starts with T at its top fires OnRefreshListener and
// shows the loading row until onRefreshComplete()/f(); only the members the app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	protected final TextView mLoadingView;
	protected OnLastItemVisibleListener mLastItemListener;
	private final T mRefreshableView;
	private OnRefreshListener<T> mRefreshListener;
	private CharSequence mLabel;
	private boolean mRefreshing;
	private float mDownY = -1;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setPadding(0, 0, 0, 0); // the padding from attrs goes to the refreshable view
		mLoadingView = new TextView(context);
		int p = (int) (12 * getResources().getDisplayMetrics().density);
		mLoadingView.setPadding(p, p, p, p);
		mLoadingView.setGravity(android.view.Gravity.CENTER);
		mLoadingView.setVisibility(GONE);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when T shows its top, so a downward drag means "refresh". */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mLastItemListener = listener;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return this;
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mLabel = label;
		updateLoadingView();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mLoadingView.setVisibility(GONE);
	}

	private void updateLoadingView() {
		mLoadingView.setText(mLabel == null ? "正在刷新..." : "正在刷新...\n最后更新: " + mLabel);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = isEnabled() && isReadyForPull() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && !mRefreshing && ev.getY() - mDownY > 60 * getResources().getDisplayMetrics().density) {
				mRefreshing = true;
				updateLoadingView();
				mLoadingView.setVisibility(VISIBLE);
				if (mRefreshListener != null) mRefreshListener.onRefresh(this);
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}

// Replacement for the PullToRefresh library (com.handmark.pulltorefresh) in this project: the loading-layout
// text the callers set after a pull ("last updated" label).
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
	void setLastUpdatedLabel(CharSequence label);
}

package com.solvevik.instinctivedrivesapp.adapters;

import android.widget.AbsListView;

/**
 * Calls loadMore once when the last row of a list comes into view, and again only after more
 * rows have arrived since the previous call.
 */
public abstract class LazyLoader implements AbsListView.OnScrollListener {

    private int lastTotalItemCount = 0; //totalItemCount at the last loadMore call

    public abstract void loadMore(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount > lastTotalItemCount) {
            lastTotalItemCount = totalItemCount;
            loadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}

package net.renrira.smail.view.pulltorefresh;

import android.view.View;

/**
 * Told when the user pulls the list past the threshold, or when refreshing is started in code.
 */
public interface OnPullRefreshListener<V extends View> {

    void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

    void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
}

package net.renrira.smail.fragment;

import android.view.View;

import net.renrira.smail.view.pulltorefresh.Mode;

/**
 * The footer loads more messages, as a pull up does; the list goes back to pull-down mode when
 * the load ends (setRefreshState).
 */
class FooterClickListener implements View.OnClickListener {
    final ConversationListFragment fragment;

    FooterClickListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!fragment.loadingMore && !fragment.refreshing) {
            fragment.pullToRefreshList.setMode(Mode.PULL_FROM_END);
            fragment.pullToRefreshList.setRefreshing();
        }
    }
}

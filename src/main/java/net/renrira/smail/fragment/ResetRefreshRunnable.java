package net.renrira.smail.fragment;

/**
 * Ends the delayed refresh indicator, unless a newer refresh has started since.
 */
class ResetRefreshRunnable implements Runnable {
    final ConversationListFragment fragment;
    final long refreshTime;

    ResetRefreshRunnable(ConversationListFragment fragment, long refreshTime) {
        this.fragment = fragment;
        this.refreshTime = refreshTime;
    }

    @Override
    public void run() {
        if (fragment.lastRefreshTime == refreshTime) {
            fragment.pullToRefreshList.onRefreshComplete();
        }
    }
}

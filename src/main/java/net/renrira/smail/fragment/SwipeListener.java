package net.renrira.smail.fragment;

import net.renrira.smail.swipemenulistview.SwipeMenuListView;
import net.renrira.smail.view.pulltorefresh.Mode;

/**
 * Turns pull to refresh off while a row is swiped, so the swipe is not taken for a pull, and
 * back to what it was afterwards.
 */
class SwipeListener implements SwipeMenuListView.OnSwipeListener {
    final ConversationListFragment fragment;
    private Mode pullMode;

    SwipeListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSwipeStart(int position) {
        pullMode = fragment.pullToRefreshList.getMode();
        fragment.pullToRefreshList.setMode(Mode.DISABLED);
    }

    @Override
    public void onSwipeEnd(int position) {
        fragment.pullToRefreshList.setMode(pullMode);
    }
}

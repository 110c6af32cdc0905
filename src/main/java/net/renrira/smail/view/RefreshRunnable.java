/*
 * Ends the contact list's pull-refresh animation when run as a delayed callback.
 */
package net.renrira.smail.view;

class RefreshRunnable implements Runnable {
    final PullRefreshListener listener;

    RefreshRunnable(PullRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.view.listView.onRefreshComplete();
    }
}

package net.renrira.smail.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * Brings the controller's sync reports (ConversationListListener) onto the UI thread and keeps
 * the refresh indicator on while any sync runs.
 */
@SuppressLint("HandlerLeak")
class ConversationListHandler extends Handler {
    static final int MSG_SYNC_STARTED = 1;
    /** arg1 is 1 when the sync failed, so the list shows what was stored before. */
    static final int MSG_SYNC_ENDED = 2;
    /** A folder's unread count changed, so the list's "N封未读" label counts again. */
    static final int MSG_FOLDER_STATUS_CHANGED = 3;

    final ConversationListFragment fragment;
    private int running;

    ConversationListHandler(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // A sync can end after the list has been left, when the fragment has nothing to show.
        if (!fragment.isAdded()) {
            return;
        }
        String folderName = (String) msg.obj;
        switch (msg.what) {
            case MSG_SYNC_STARTED:
                running++;
                fragment.setRefreshState(folderName, true, false);
                break;
            case MSG_SYNC_ENDED:
                running = Math.max(0, running - 1);
                if (running == 0) {
                    fragment.refreshing = false;
                    fragment.setRefreshState(folderName, false, msg.arg1 == 1);
                }
                break;
            case MSG_FOLDER_STATUS_CHANGED:
                if (fragment.isRegularFolder()) {
                    fragment.startBackgroundLoad();
                }
                break;
        }
    }
}

/*
 * Handles both pull directions of the conversation list by writing state on the fragment. Both
 * directions stamp lastRefreshTime, which ResetRefreshRunnable compares so that a stale completion
 * is ignored. Pull down starts a mail check only when none is running. Pull up raises each
 * affected folder's visible limit, synchronizes the folder, and then marks the fragment as
 * refreshing.
 */
package net.renrira.smail.fragment;

import net.renrira.smail.Account;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.swipemenulistview.SwipeMenuListView;
import net.renrira.smail.view.pulltorefresh.OnPullRefreshListener;
import net.renrira.smail.view.pulltorefresh.PullToRefreshBase;

/**
 * Pull down checks for new mail, with the result shown when it ends. Pull up (or the footer)
 * loads more: the folder keeps one more screenful of older messages and is synchronized again.
 */
class RefreshListener implements OnPullRefreshListener<SwipeMenuListView> {
    final ConversationListFragment fragment;

    RefreshListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        fragment.lastRefreshTime = System.currentTimeMillis();
        fragment.newMessagesPending = true;
        // A pull during a running refresh only updates the stamp and the pending flag. No second
        // check is started.
        if (!fragment.refreshing) {
            fragment.checkMail();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        fragment.lastRefreshTime = System.currentTimeMillis();
        fragment.loadingMore = true;
        fragment.setFooterLoading(true);
        // Either one folder of the current account, or the inbox of every account in the unified
        // view.
        Account[] accounts = fragment.singleAccount ? new Account[]{fragment.account}
                : fragment.accountStore.getAccounts();
        for (Account account : accounts) {
            String folderName = fragment.singleAccount ? fragment.folderId : account.getInboxFolderName();
            try {
                LocalFolder folder = account.getLocalStore().getFolder(folderName);
                folder.open(Conversation.OPEN_MODE_RW);
                // A limit of 0 or less counts as unset, so the display count is used as the base.
                // With a display count of 25, a limit of 25 becomes 50, and an unset limit also
                // becomes 50.
                int limit = folder.getVisibleLimit() > 0 ? folder.getVisibleLimit() : account.getDisplayCount();
                folder.setVisibleLimit(limit + account.getDisplayCount());
                folder.close();
            } catch (MessagingException e) {
                Logger.e("K9.newui", "Raising the visible limit of " + folderName + " failed", e);
            }
            fragment.messagingController.synchronizeMailbox(account, folderName, fragment.messagingListener, null);
        }
        fragment.refreshing = true;
    }
}

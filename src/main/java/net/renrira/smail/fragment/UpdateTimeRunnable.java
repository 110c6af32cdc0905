package net.renrira.smail.fragment;

import net.renrira.smail.Account;

/**
 * In the unified inbox, shows when any account's inbox was last brought up to date.
 */
class UpdateTimeRunnable implements Runnable {
    final ConversationListFragment fragment;

    UpdateTimeRunnable(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        long updateTime = 0;
        for (Account account : fragment.accountStore.getAccounts()) {
            updateTime = Math.max(updateTime,
                    account.getLastUpdateTime(fragment.accountStore, account.getInboxFolderName()));
        }
        fragment.showLastUpdateTime(updateTime);
    }
}

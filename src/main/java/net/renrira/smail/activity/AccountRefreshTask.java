/*
 * Walks every account the account manager returns and hands each one's local-store folder list to
 * the activity's onFoldersLoaded, one account at a time. A MessagingException for one account is
 * printed and the loop moves on, so one failing store does not stop the rest.
 */
package net.renrira.smail.activity;

import java.util.Iterator;

import net.renrira.smail.Account;
import net.renrira.smail.mail.MessagingException;

class AccountRefreshTask implements Runnable {
    final AccountListActivity activity;

    AccountRefreshTask(AccountListActivity accountlistactivity) {
        this.activity = accountlistactivity;
    }

    public void run() {
        // An empty account array makes the first hasNext false, so the task returns at once.
        Iterator iterator = java.util.Arrays.asList(activity.accountManager.getAccounts()).iterator();
        do{
        	if (!iterator.hasNext()){
                return;
            }
            Account account = (Account) iterator.next();

            try {
                net.renrira.smail.mail.store.LocalStore accountstore = account.getLocalStore();
                activity.onFoldersLoaded(account, accountstore.getFolders(false));
            } catch (MessagingException messagingexception) {
                messagingexception.printStackTrace();
            }
        }while(true);
    }
}

/*
 * Relays messaging callbacks to the account list screen. A status change pushes the account's
 * unread count into the account adapter, keyed by the account's UUID. A folder listing is passed
 * on to the activity as a list.
 */
package net.renrira.smail.activity;

import java.util.Arrays;

import net.renrira.smail.Account;
import net.renrira.smail.AccountStats;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.mail.Conversation;

class AccountListListener extends MessageCallback {
  final AccountListActivity activity;

  AccountListListener(AccountListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void accountStatusChanged(Account account, AccountStats stats) {
    super.accountStatusChanged(account, stats);
    activity.accountAdapter.setUnreadCount(account.getUuid(), stats.unreadMessageCount);
  }

  @Override
  public void listFolders(Account account, Conversation[] folders) {
    super.listFolders(account, folders);
    // Arrays.asList wraps the array without copying it, so the list and the array share the same
    // elements.
    activity.onFoldersLoaded(account, Arrays.asList(folders));
  }
}

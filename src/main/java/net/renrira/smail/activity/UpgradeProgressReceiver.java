/*
 * Follows database upgrade broadcasts for the upgrade screen. A progress action shows the email of
 * the account being upgraded, looked up by its UUID extra. A complete action hands control to
 * onUpgradeComplete. Other actions are ignored.
 */
package net.renrira.smail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.renrira.smail.Account;
import net.renrira.smail.R;

class UpgradeProgressReceiver extends BroadcastReceiver {
  final UpgradeDatabases activity;

  UpgradeProgressReceiver(UpgradeDatabases activity) {
    this.activity = activity;
  }

  @Override public void onReceive(Context context, Intent intent) {
    String commandName = intent.getAction();
    if ("DatabaseUpgradeService.upgradeProgress".equals(commandName)) {
      String accountUuid = intent.getStringExtra("account_uuid");
      Account account = activity.accountManager.getAccount(accountUuid);
      // When no account matches the UUID, the status text keeps its previous value.
      if (account != null) {
        String upgrading = activity.getString(R.string.upgrade_database_format);
        // The string resource takes the account's address as its single format argument.
        String status = String.format(upgrading, account.getEmail());
        activity.upgradeText.setText(status);
      }
    } else if ("DatabaseUpgradeService.upgradeComplete".equals(commandName)) {
      activity.onUpgradeComplete();
    }
  }
}

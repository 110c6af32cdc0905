/*
 * Makes the account list screen refresh on every broadcast it receives, without looking at the
 * intent's action or extras.
 */
package net.renrira.smail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AccountListReceiver extends BroadcastReceiver {
  final AccountListActivity activity;

  AccountListReceiver(AccountListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    activity.refresh();
  }
}

/*
 * On any broadcast, queries the message screen's cursor again and re-shows the message at the
 * current position, so the displayed message reflects the new data.
 */
package net.renrira.smail.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SubjectRefreshReceiver extends BroadcastReceiver {
  final MessageListBySubject activity;

  SubjectRefreshReceiver(MessageListBySubject activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    activity.cursor = activity.queryCursor();
    activity.showMessageAt(activity.position);
  }
}

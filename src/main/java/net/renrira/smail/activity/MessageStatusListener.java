/*
 * Turns messaging callbacks into feedback on the message screen. Deletions and moves for the
 * screen's own account show toasts chosen by the activity's flags, then post a cursor refresh
 * through the activity's callbacks handler. A failed move toasts its error message whatever the
 * account.
 */
package net.renrira.smail.activity;

import android.widget.Toast;

import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.mail.MailMessage;

class MessageStatusListener extends MessageCallback {
  final MessageListBySubject activity;

  MessageStatusListener(MessageListBySubject activity) {
    this.activity = activity;
  }

  @Override
  public void folderStatusChanged(Account account, String folderServerId, int unreadMessageCount) {
    super.folderStatusChanged(account, folderServerId, unreadMessageCount);
  }

  @Override
  public void messageDeleted(Account account, String folder, MailMessage message) {
    // Accounts are compared by reference, so events for any other account instance are ignored.
    if (activity.account == account) {
      // markUnread selects the single-delete toast and markRead the bulk-delete toast. Both flags
      // are cleared afterwards, so a flagged delete toasts only once.
      if (activity.markUnread)
        activity.activityCallbacks.showToast(activity.getResources().getString(R.string.delete_message_success), Toast.LENGTH_SHORT);
      if (activity.markRead)
        activity.activityCallbacks.showToast(activity.getResources().getString(R.string.delete_messages_in_bulk_success), Toast.LENGTH_SHORT);
      activity.markRead = false;
      activity.markUnread = false;
      activity.activityCallbacks.post(new DeleteFinishedRunnable(this));
    }
  }

  @Override
  public void moveMessageFailed(Account srcAcct, String srcFolder, String uid, String errorMsg) {
    activity.activityCallbacks.showToast(errorMsg, Toast.LENGTH_SHORT);
  }

  @Override
  public void moveMessageFinished(Account account, String srcFolder, String destFolder) {
    if (activity.account == account) {
      // While deleting is set, the move toast names the destination folder, and the flag is then
      // cleared. The refresh is posted either way.
      if (activity.deleting) {
        activity.activityCallbacks.showToast(
            activity.getResources().getString(R.string.message_moved_to) + destFolder,
            Toast.LENGTH_SHORT);
        activity.deleting = false;
      }
      activity.activityCallbacks.post(new MoveFinishedRunnable(this));
    }
  }
}

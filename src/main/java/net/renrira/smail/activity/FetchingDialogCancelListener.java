/*
 * Handles the cancel button of the fetching dialog: it dismisses the dialog and then cancels the
 * message screen's task fragment.
 */
package net.renrira.smail.activity;

import android.content.DialogInterface;

class FetchingDialogCancelListener implements DialogInterface.OnClickListener {
  final MessageListBySubject$FetchingDialog dialog;

  FetchingDialogCancelListener(MessageListBySubject$FetchingDialog dialog) {
    this.dialog = dialog;
  }

  @Override public void onClick(DialogInterface d, int which) {
    dialog.dismiss();
    MessageListBySubject activity = (MessageListBySubject) dialog.getActivity();
    // getActivity returns null once the fragment is detached, and in that case the task cancel is
    // skipped.
    if (activity != null)
      activity.cancelTaskFragment();
  }
}

/*
 * Handles the OK button of the message screen's error dialog, which only dismisses the dialog,
 * whatever button value arrives.
 */
package net.renrira.smail.activity;

import android.content.DialogInterface;

class ErrorDialogOkListener implements DialogInterface.OnClickListener {
  final MessageListBySubject$ErrorDialog dialog;

  ErrorDialogOkListener(MessageListBySubject$ErrorDialog dialog) {
    this.dialog = dialog;
  }

  @Override public void onClick(DialogInterface d, int which) {
    dialog.dismiss();
  }
}

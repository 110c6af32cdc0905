/*
 * Handles the star button. It toggles the flagged state of the open message, or shows a short
 * toast asking the user to first open the message to star when none is open.
 */
package net.renrira.smail.activity;

import android.view.View;

import net.renrira.smail.view.ToastHelper;

class FlagClickListener implements View.OnClickListener {
  final MessageListBySubject messageList;

  FlagClickListener(MessageListBySubject messageList) {
    this.messageList = messageList;
  }

  @Override
  public void onClick(View v) {
    if (messageList.getMessageView() != null)
      messageList.getMessageView().toggleFlagged();
    else
      ToastHelper.getInstance(messageList).showShortToast("请先打开需要加星的邮件");
  }
}

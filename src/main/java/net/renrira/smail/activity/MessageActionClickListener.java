/*
 * Handles the action button. It opens the folder chooser to move the open message, or shows a
 * short toast asking the user to first open the message to act on when none is open.
 */
package net.renrira.smail.activity;

import android.view.View;

import net.renrira.smail.view.ToastHelper;

class MessageActionClickListener implements View.OnClickListener {
  final MessageListBySubject messageList;

  MessageActionClickListener(MessageListBySubject messageList) {
    this.messageList = messageList;
  }

  @Override public void onClick(View v) {
    if (messageList.getMessageView() != null)
      messageList.chooseFolderForMove(messageList.getMessageView().getMessage());
    else
      ToastHelper.getInstance(messageList).showShortToast("请先打开需要操作的邮件");
  }
}

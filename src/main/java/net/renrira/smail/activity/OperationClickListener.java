/*
 * Handles the operation button. It starts a reply to the open message, or shows a short toast
 * asking the user to first open the message to operate on when none is open.
 */
package net.renrira.smail.activity;

import android.view.View;

import net.renrira.smail.view.ToastHelper;

class OperationClickListener implements View.OnClickListener {
  final MessageListBySubject messageList;

  OperationClickListener(MessageListBySubject messageList) {
    this.messageList = messageList;
  }

  @Override public void onClick(View v) {
    if (messageList.getMessageView() != null)
      messageList.getMessageView().replyToMessage();
    else
      ToastHelper.getInstance(messageList).showShortToast("请先打开需要操作的邮件");
  }
}

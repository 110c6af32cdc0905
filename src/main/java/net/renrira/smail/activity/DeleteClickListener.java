/*
 * Handles the delete button. When a message is open it asks for delete confirmation; otherwise it
 * shows a short toast asking the user to first open the message to delete.
 */
package net.renrira.smail.activity;

import android.view.View;

import net.renrira.smail.view.ToastHelper;

class DeleteClickListener implements View.OnClickListener {
  final MessageListBySubject messageList;

  DeleteClickListener(MessageListBySubject messageList) {
    this.messageList = messageList;
  }

  @Override
  public void onClick(View v) {
    if (messageList.getMessageView() != null)
      messageList.showDeleteConfirm();
    else
      ToastHelper.getInstance(messageList).showShortToast("请先打开需要删除的邮件");
  }
}

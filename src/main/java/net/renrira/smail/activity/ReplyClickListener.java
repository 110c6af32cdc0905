/*
 * Opens the compose screen for the message screen's account, without checking whether a message is
 * open.
 */
package net.renrira.smail.activity;

import android.view.View;

class ReplyClickListener implements View.OnClickListener {
  final MessageListBySubject messageList;

  ReplyClickListener(MessageListBySubject messageList) {
    this.messageList = messageList;
  }

  @Override public void onClick(View v) {
    MessageCompose.actionCompose(messageList, messageList.account);
  }
}

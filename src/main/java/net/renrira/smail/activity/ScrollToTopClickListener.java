/*
 * Hides the attachment overview and scrolls the message scroll view to the open message's
 * attachment section, using that layout's Y position. With no open message, it only hides the
 * overview.
 */
package net.renrira.smail.activity;

import android.view.View;

import net.renrira.smail.view.ObservableScrollView;

class ScrollToTopClickListener implements View.OnClickListener {
  final MessageListBySubject messageList;

  ScrollToTopClickListener(MessageListBySubject messageList) {
    this.messageList = messageList;
  }

  @Override
  public void onClick(View v) {
    messageList.attachmentOverview.setVisibility(View.GONE);
    if (messageList.getMessageView() != null) {
      ObservableScrollView scrollView = messageList.scrollView;
      scrollView.scrollTo(0, (int) messageList.getMessageView().attachmentPartLayout.getY());
    }
  }
}

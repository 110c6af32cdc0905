/*
 * Runs when a fetch completes and calls requestDownload(false) on the single message view it was
 * built with. If that view was null, it does nothing.
 */
package net.renrira.smail.activity;

import net.renrira.smail.fragment.SimpleCallback;
import net.renrira.smail.view.SingleMessageView;

class FetchCallbackAdapter implements SimpleCallback {
  final MessageListBySubject activity;
  final SingleMessageView view;

  FetchCallbackAdapter(MessageListBySubject activity, SingleMessageView view) {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void onDone() {
    if (view != null) {
      view.requestDownload(false);
    }
  }
}

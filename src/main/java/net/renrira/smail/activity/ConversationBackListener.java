/*
 * Handles the back button on the conversation list. If the list fragment is in edit mode, a press
 * only leaves edit mode; otherwise the activity handles back as usual.
 */
package net.renrira.smail.activity;

import android.view.View;

class ConversationBackListener implements View.OnClickListener {
  final ConversationListActivity activity;

  ConversationBackListener(ConversationListActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(View view) {
    if (activity.listFragment.isEditMode()) {
      activity.listFragment.setEditMode(false);
    } else {
      activity.onBackPressed();
    }
  }
}

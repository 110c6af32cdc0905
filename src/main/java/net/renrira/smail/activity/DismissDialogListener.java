/*
 * Closes the activity's shared password dialog on click; the null check covers clicks made before
 * the dialog has ever been created.
 */
package net.renrira.smail.activity;

import android.view.View;

/**
 * 关闭对话框
 */
class DismissDialogListener implements View.OnClickListener {

    final ConversationListActivity activity;

    DismissDialogListener(ConversationListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.passwordDialog != null) {
            activity.passwordDialog.dismiss();
        }
    }
}

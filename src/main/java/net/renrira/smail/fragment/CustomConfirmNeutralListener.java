/*
 * Neutral button handler for CustomConfirmDialog: calls onNeutral on the current listener, if any,
 * with the request code, then dismisses the dialog whether or not a listener was set.
 */
package net.renrira.smail.fragment;

import android.view.View;

class CustomConfirmNeutralListener implements View.OnClickListener {
    final CustomConfirmDialog dialog;
    final int requestCode;

    CustomConfirmNeutralListener(CustomConfirmDialog dialog, int requestCode) {
        this.dialog = dialog;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View v) {
        CustomConfirmCallback l = dialog.getListener();
        if (l != null) {
            l.onNeutral(dialog, requestCode);
        }
        dialog.dismiss();
    }
}

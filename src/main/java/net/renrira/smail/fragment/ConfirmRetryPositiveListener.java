/*
 * Retry button handler for ConfirmRetryDialog: fetches the dialog's listener at click time, calls
 * onRetry with the request code if one is set, then always dismisses the dialog.
 */
package net.renrira.smail.fragment;

import android.view.View;

class ConfirmRetryPositiveListener implements View.OnClickListener {

    final ConfirmRetryDialog dialog;
    final int requestCode;

    ConfirmRetryPositiveListener(ConfirmRetryDialog dialog, int requestCode) {
        this.dialog = dialog;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View view) {
        ConfirmRetryCallback l = dialog.getListener();

        if (l != null) {
            l.onRetry(dialog, requestCode);
        }

        dialog.dismiss();
    }
}

/*
 * Cancel button handler for ConfirmationDialogFragment: dismisses the dialog first, then reports
 * onCancel to the hosting activity rather than to a stored listener.
 */
package net.renrira.smail.fragment;

import android.content.DialogInterface;

/**
 * Listener for cancel events on confirmation dialog.
 */
class ConfirmationNegativeListener implements DialogInterface.OnClickListener {
    final ConfirmationDialogFragment fragment;

    ConfirmationNegativeListener(ConfirmationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();

        // A non-null activity must implement ConfirmationCallback or this cast throws; a null
        // activity passes the cast and the call is skipped.
        ConfirmationCallback callback =
                (ConfirmationCallback) fragment.getActivity();

        if (callback != null) {
            callback.onCancel(fragment);
        }
    }
}

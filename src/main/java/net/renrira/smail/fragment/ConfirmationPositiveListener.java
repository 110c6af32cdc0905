/*
 * Confirm button handler for ConfirmationDialogFragment: dismisses the dialog first, then reports
 * onConfirm to the hosting activity.
 */
package net.renrira.smail.fragment;

import android.content.DialogInterface;

/**
 * Listener for confirmation events.
 */
class ConfirmationPositiveListener implements DialogInterface.OnClickListener {
    final ConfirmationDialogFragment fragment;

    ConfirmationPositiveListener(ConfirmationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();

        // A non-null activity must implement ConfirmationCallback or this cast throws; a null one
        // skips the call.
        ConfirmationCallback callback =
                (ConfirmationCallback) fragment.getActivity();

        if (callback != null) {
            callback.onConfirm(fragment);
        }
    }
}

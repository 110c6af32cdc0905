package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * Dismisses the error dialog when one of its buttons is clicked.
 */
class DismissDialogListener implements DialogInterface.OnClickListener {
    final AccountSetupApplyingCertificate.ErrorDialog dialog;

    /**
     * The dialog passed here is the one that gets dismissed, whichever button of it was clicked.
     */
    DismissDialogListener(AccountSetupApplyingCertificate.ErrorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.dialog.dismiss();
    }

}

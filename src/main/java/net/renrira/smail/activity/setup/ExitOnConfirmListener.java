/*
 * Dialog click listener that sets exitConfirmed to true and then finishes the IBCSetupActivity;
 * CancelFinishListener only finishes.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class ExitOnConfirmListener implements DialogInterface.OnClickListener {
    final IBCSetupActivity activity;

    ExitOnConfirmListener(IBCSetupActivity iBCSetupActivity) {
        activity = iBCSetupActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.exitConfirmed = true;
        activity.finish();
    }
}

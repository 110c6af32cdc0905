/*
 * Dialog click listener that closes the owning IBCSetupActivity on any button. Unlike
 * ExitOnConfirmListener, it leaves exitConfirmed unchanged.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class CancelFinishListener implements DialogInterface.OnClickListener {
    final IBCSetupActivity activity;

    CancelFinishListener(IBCSetupActivity iBCSetupActivity) {
        activity = iBCSetupActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}

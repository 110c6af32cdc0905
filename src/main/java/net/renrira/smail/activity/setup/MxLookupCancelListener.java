/*
 * Cancel button of the lookup progress dialog: it sets the task's cancelled flag and closes the
 * dialog. The DNS query is not stopped; only its result is then ignored.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * MxLookupTask - created anonymously
 */
class MxLookupCancelListener implements DialogInterface.OnClickListener {
    final MxLookupTask task;

    MxLookupCancelListener(MxLookupTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = true;
        dialog.dismiss();
    }
}

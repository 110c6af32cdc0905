/*
 * Dialog button listener on the about screen's progress dialog that cancels the running update
 * task.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnClickListener {
    final AppAboutActivity.ProgressFragment fragment;

    ProgressCancelListener(AppAboutActivity.ProgressFragment progressFragment) {
        fragment = progressFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppAboutActivity activity = (AppAboutActivity) fragment.getActivity();
        // getActivity is null once the fragment is detached; in that case the click does nothing.
        if (activity != null) {
            activity.cancelUpdateTask();
        }
    }
}

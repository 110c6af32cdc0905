/*
 * Click listener that opens SetupFoldersAlarmActivity for the clicked view. The view's tag is cast
 * to String and passed on, so tags of any other type throw ClassCastException.
 */
package net.renrira.smail.activity.setup;

import android.view.View;

class MailAlarmClickListener implements View.OnClickListener {
    final MailAlarmSetupActivity activity;

    MailAlarmClickListener(MailAlarmSetupActivity mailAlarmSetupActivity) {
        activity = mailAlarmSetupActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        SetupFoldersAlarmActivity.start(activity, (String) view.getTag());
    }
}

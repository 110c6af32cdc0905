/*
 * Dialog click listener that restarts the gesture lock setup through activity.retrySetup,
 * whichever button was pressed.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class GesturelockRetryListener implements DialogInterface.OnClickListener {
	final MailboxGesturelockSetupActivity activity;

	GesturelockRetryListener(MailboxGesturelockSetupActivity mailboxGesturelockSetupActivity) {
		activity = mailboxGesturelockSetupActivity;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public void onClick(DialogInterface dialogInterface, int i) {
		activity.retrySetup();
	}
}

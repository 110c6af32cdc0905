/*
 * Dialog click listener that cancels the gesture lock setup through activity.cancelSetup,
 * whichever button was pressed.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class GesturelockCancelListener implements DialogInterface.OnClickListener {
	final MailboxGesturelockSetupActivity activity;

	GesturelockCancelListener(MailboxGesturelockSetupActivity mailboxGesturelockSetupActivity) {
		activity = mailboxGesturelockSetupActivity;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public void onClick(DialogInterface dialogInterface, int i) {
		activity.cancelSetup();
	}
}

/*
 * Dialog click listener whose click does nothing. It only lets a button close the dialog without
 * changing the gesture lock setup.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class GesturelockNoopListener implements DialogInterface.OnClickListener {
	final MailboxGesturelockSetupActivity activity;

	GesturelockNoopListener(MailboxGesturelockSetupActivity mailboxGesturelockSetupActivity) {
		activity = mailboxGesturelockSetupActivity;
	}

	@Override // android.content.DialogInterface.OnClickListener
	public void onClick(DialogInterface dialogInterface, int i) {
	}
}

/*
 * View click listener that sends every click to the gesture lock setup activity's onActionClick.
 */
package net.renrira.smail.activity.setup;

import android.view.View;

class GesturelockClickListener implements View.OnClickListener {
	final MailboxGesturelockSetupActivity activity;

	GesturelockClickListener(MailboxGesturelockSetupActivity mailboxGesturelockSetupActivity) {
		activity = mailboxGesturelockSetupActivity;
	}

	@Override
	public void onClick(View view) {
		activity.onActionClick();
	}
}

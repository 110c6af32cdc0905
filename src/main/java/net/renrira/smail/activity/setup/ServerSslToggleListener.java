/*
 * Switch listener that asks the server setup activity to update the incoming port each time the
 * checked state changes.
 */
package net.renrira.smail.activity.setup;

import android.widget.CompoundButton;

class ServerSslToggleListener implements CompoundButton.OnCheckedChangeListener {
	final MailboxServerSetupActivity activity;
	ServerSslToggleListener(MailboxServerSetupActivity mailboxServerSetupActivity) {
		activity = mailboxServerSetupActivity;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
		activity.updateIncomingPort(z);
	}
}

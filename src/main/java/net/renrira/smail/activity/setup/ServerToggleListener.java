/*
 * Switch listener that asks the server setup activity to update the outgoing port each time the
 * checked state changes.
 */
package net.renrira.smail.activity.setup;

import android.widget.CompoundButton;

class ServerToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MailboxServerSetupActivity activity;
    ServerToggleListener(MailboxServerSetupActivity mailboxServerSetupActivity) {
        activity = mailboxServerSetupActivity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        activity.updateOutgoingPort(z);
    }
}

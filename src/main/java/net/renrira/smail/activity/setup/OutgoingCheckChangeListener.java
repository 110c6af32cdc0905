/*
 * Passes each checked-state change of its button, with the new state, to the outgoing screen's
 * updatePortForSecurity.
 */
package net.renrira.smail.activity.setup;

import android.widget.CompoundButton;

/**
 * AccountSetupOutgoing - created anonymously
 */
class OutgoingCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AccountSetupOutgoing outgoing;

    OutgoingCheckChangeListener(AccountSetupOutgoing outgoing) {
        this.outgoing = outgoing;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        outgoing.updatePortForSecurity(isChecked);
    }
}

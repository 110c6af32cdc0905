/*
 * Passes each checked-state change of its button, with the new state, to the incoming server
 * screen's onCheckChanged.
 */
package net.renrira.smail.activity.setup;

import android.widget.CompoundButton;

/**
 * AccountSetupIncoming - created anonymously
 */
class IncomingCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AccountSetupIncoming incoming;

    IncomingCheckChangeListener(AccountSetupIncoming incoming) {
        this.incoming = incoming;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        incoming.onCheckChanged(isChecked);
    }
}

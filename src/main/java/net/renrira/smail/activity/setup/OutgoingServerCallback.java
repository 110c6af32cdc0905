package net.renrira.smail.activity.setup;

import net.renrira.smail.api.RequestCallback;

/**
 * AccountSetupOutgoing - created anonymously
 */
class OutgoingServerCallback implements RequestCallback {
    /**
     * Stores session data on the outgoing screen's account and applies the settings.
     */
    final AccountSetupOutgoing outgoing;

    OutgoingServerCallback(AccountSetupOutgoing outgoing) {
        this.outgoing = outgoing;
    }

    @Override
    public void success(String responseString) {
        // The session data is stored before applySettings reads the same response.
        outgoing.account.setServerUrl(responseString);
        outgoing.applyServerSettings(responseString);
    }

    @Override
    public void falied() {

    }

    @Override
    public void finish() {

    }
}

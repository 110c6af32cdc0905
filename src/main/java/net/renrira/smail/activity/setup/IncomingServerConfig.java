package net.renrira.smail.activity.setup;

import net.renrira.smail.mail.ConnectionSecurity;

/**
 * The security choice of the incoming server screen. A security type is an index into
 * securityTypes (0 none, 2 SSL/TLS); the screen's SSL check box holds the choice, so setting a type
 * checks or clears it, and the port follows.
 */
class IncomingServerConfig {
    final AccountSetupIncoming incoming;

    IncomingServerConfig(AccountSetupIncoming incoming) {
        this.incoming = incoming;
    }

    void setSecurityType(int securityType) {
        incoming.encryptCheckBox.setChecked(AccountSetupActivity.securityTypes[securityType] != ConnectionSecurity.NONE);
    }
}

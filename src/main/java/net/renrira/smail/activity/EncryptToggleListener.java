/*
 * Reacts to the compose screen's encrypt switch by deciding whether encryption can actually be on.
 * The result is written into both compose.encryptChecked and compose.encryptEnabled. Under the
 * "ibc" security type, this depends on IbcUtil being logged in for the account email, and a login
 * is started or prompted when it is not. Otherwise, it depends on CertManager holding a private
 * key for the identity's email. When a check fails, the switch is forced back off.
 */
package net.renrira.smail.activity;

import android.widget.CompoundButton;

import net.renrira.smail.Secmail;

class EncryptToggleListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    final MessageCompose compose;

    EncryptToggleListener(MessageCompose messagecompose) {
        compose = messagecompose;
    }

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        compose.encryptChecked = flag;
        if (compose.encryptChecked) {
            if (Secmail.getSecurityType().equals("ibc")) {
                net.renrira.smail.crypto.IbcUtil ibcutil = net.renrira.smail.crypto.IbcUtil.getInstance();
                // A stored IBC password without a logged-in IbcUtil (none exists, or it is not
                // logged in for this email) keeps encryption off and starts a login with the saved
                // password.
                if (compose.account.getIbcPassword() != null && (ibcutil == null || !ibcutil.isLoggedIn(compose.account.getEmail()))) {
                    compose.encryptChecked = compose.encryptEnabled = false;
                    compose.encryptSwitch.setChecked(false);
                    compose.loginIbc(compose.account.getEmail(), compose.account.getIbcPassword());
                } else if (ibcutil != null && ibcutil.isLoggedIn(compose.account.getEmail())) {
                    compose.encryptChecked = compose.encryptEnabled = true;
                    compose.applyEncryptChecked(compose.encryptSwitch.isChecked());
                    compose.setEncryptEnabled(compose.encryptChecked);
                } else {
                    compose.encryptChecked = compose.encryptEnabled = false;
                    compose.encryptSwitch.setChecked(false);
                    compose.promptIbcLogin();
                }
            } else if (!net.renrira.smail.crypto.CertManager.hasPrivateKey(compose.identity.getEmail())) {
                compose.encryptChecked = compose.encryptEnabled = false;
                compose.encryptSwitch.setChecked(false);
            } else {
                compose.encryptChecked = compose.encryptEnabled = true;
                compose.applyEncryptChecked(compose.encryptSwitch.isChecked());
                compose.setEncryptEnabled(compose.encryptChecked);
            }
        } else {
            // Switched off, so both flags become false, onEncryptDisabled runs and focus returns
            // to the message body.
            compose.encryptEnabled = compose.encryptChecked;
            compose.applyEncryptChecked(compose.encryptSwitch.isChecked());
            compose.setEncryptEnabled(compose.encryptChecked);
            compose.onEncryptDisabled();
            compose.messageContentView.requestFocus();
        }
    }
}

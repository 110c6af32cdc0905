/*
 * On a server address response, stores it on the login account and, once per needsRefresh cycle,
 * checks the server settings and loads the account's contacts.
 */
package net.renrira.smail.activity.setup;

import android.util.Log;

import net.renrira.smail.activity.ContactListCombinedActivity;
import net.renrira.smail.api.RequestCallback;

/**
 * AccountSetupLogin - created anonymously
 */
class ServerQueryCallback implements RequestCallback {
    final AccountSetupLogin login;

    ServerQueryCallback(AccountSetupLogin login) {
        this.login = login;
    }

    @Override
    public void success(String responseString) {
        login.account.setServerUrl(responseString);
        // needsRefresh acts as a guard: it is set here and cleared in finish of
        // LoginServerCallback or SupportFunctionCallback, so responses arriving before that only
        // update the URL.
        if (!login.needsRefresh) {
            login.needsRefresh = true;
            login.checkServerSettings(responseString);
            ContactListCombinedActivity.loadAccountContacts(login.account, false);
        }
    }

    @Override
    public void falied() {
        Log.e("ServerQueryTask", "falied: ");
    }

    @Override
    public void finish() {

    }
}

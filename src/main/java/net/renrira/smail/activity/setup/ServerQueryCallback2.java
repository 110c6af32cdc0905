/*
 * Request callback for the server query. On success it stores the returned text as the account's
 * server URL, passes it to the activity, and starts loading the account's contacts.
 */
package net.renrira.smail.activity.setup;

import android.util.Log;

import net.renrira.smail.activity.ContactListCombinedActivity;
import net.renrira.smail.api.RequestCallback;

class ServerQueryCallback2 implements RequestCallback {
    final MailboxSetupActivity activity;

    ServerQueryCallback2(MailboxSetupActivity mailboxSetupActivity) {
        activity = mailboxSetupActivity;
    }

    @Override
    public void falied() {
        Log.e("ServerQueryTask", "falied: ");
        activity.onAutoReplyCheckFailed();
    }

    @Override
    public void finish() {
    }

    @Override
    public void success(String result) {
        // The raw response is saved as the server URL before handleServerInfo runs, so that
        // handler already sees the new value on the account.
        activity.account.setServerUrl(result);
        activity.handleServerInfo(result);
        ContactListCombinedActivity.loadAccountContacts(activity.account, false);
    }
}

/*
 * Outgoing screen's counterpart of LoginServerCallback: it reads the session id from var.sid and
 * the cookie, then runs a second server request whose OutgoingSupportCallback copies feature flags
 * to the outgoing account. Failure and finish do nothing, so no flag is reset here.
 */
package net.renrira.smail.activity.setup;

import android.text.TextUtils;

import net.renrira.smail.api.RequestCallback;
import net.renrira.smail.api.ServerRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountSetupOutgoing - created anonymously
 */
class OutgoingQueryCallback implements RequestCallback {
    final AccountSetupOutgoing outgoing;
    final String serverUrl;

    OutgoingQueryCallback(AccountSetupOutgoing outgoing, String serverUrl) {
        this.outgoing = outgoing;
        this.serverUrl = serverUrl;
    }

    @Override
    public void success(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject jsonObject1 = jsonObject.getJSONObject("var");
            // getString throws when var or sid is missing; the catch swallows it and no second
            // request runs.
            String sid = jsonObject1.getString("sid");
            // ServerApi.login puts the cookie at the top level. It is empty when absent.
            String cookie = jsonObject.optString("cookie");
            // An empty sid also skips the second request.
            if (!TextUtils.isEmpty(sid)) {
                new ServerRequestTask(outgoing, serverUrl, sid, cookie, new OutgoingSupportCallback(this)).execute();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void falied() {

    }

    @Override
    public void finish() {

    }
}

/*
 * First step of a two-request chain. A successful login response gives a session id and cookie,
 * which are used to start a ServerRequestTask. That task's SupportFunctionCallback2 then stores
 * the account's feature flags.
 */
package net.renrira.smail.activity.setup;

import android.text.TextUtils;
import android.util.Log;

import net.renrira.smail.api.RequestCallback;
import net.renrira.smail.api.ServerRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

class ServerLoginTask implements RequestCallback {
    final MailboxSetupActivity activity;
    /** The webmail server URL the attributes are read from. */
    final String serverUrl;

    ServerLoginTask(MailboxSetupActivity mailboxSetupActivity, String serverUrl) {
        activity = mailboxSetupActivity;
        this.serverUrl = serverUrl;
    }

    @Override
    public void falied() {
        // A failed login request is logged and reported through activity.onAutoReplyCheckFailed.
        Log.e("LoginServerTask", "falied: ");
        activity.onAutoReplyCheckFailed();
    }

    @Override
    public void finish() {
    }

    @Override
    public void success(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // getString throws when "var" or "sid" is missing; the JSON error is reported as a failure.
            String sid = json.getJSONObject("var").getString("sid");
            // optString returns an empty string when "cookie" is missing, so the follow-up request
            // gets "" rather than null.
            String cookie = json.optString("cookie");
            // An empty sid starts no follow-up request and reports nothing to the activity, so the
            // chain stops silently.
            if (!TextUtils.isEmpty(sid)) {
                ServerRequestTask task = new ServerRequestTask(activity, serverUrl, sid, cookie,
                        new SupportFunctionCallback2(this));
                // The follow-up request reuses the same server URL and reports to
                // SupportFunctionCallback2, which reads the activity through this object.
                task.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON, or a response without var or var.sid, takes the same failure path as
            // a failed request.
            activity.onAutoReplyCheckFailed();
        }
    }
}

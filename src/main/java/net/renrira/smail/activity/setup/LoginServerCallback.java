/*
 * Login request callback that reads the session id from var.sid and the top-level cookie, then
 * starts a second server request whose SupportFunctionCallback stores feature flags on the login
 * screen's account. finish clears needsRefresh, which lets ServerQueryCallback act again.
 */
package net.renrira.smail.activity.setup;

import android.text.TextUtils;
import android.util.Log;

import net.renrira.smail.api.RequestCallback;
import net.renrira.smail.api.ServerRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AccountSetupLogin - created anonymously
 */
class LoginServerCallback implements RequestCallback {
    final AccountSetupLogin login;
    final String serverUrl;

    LoginServerCallback(AccountSetupLogin login, String serverUrl) {
        this.login = login;
        this.serverUrl = serverUrl;
    }

    @Override
    public void success(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject jsonObject1 = jsonObject.getJSONObject("var");
            // getString throws when var or sid is missing; the catch then drops the response and
            // no second request is made.
            String sid = jsonObject1.getString("sid");
            // optString does not throw when cookie is absent, so a missing cookie still allows the
            // second request.
            String cookie = jsonObject.optString("cookie");
            if (!TextUtils.isEmpty(sid)) {
                new ServerRequestTask(login, serverUrl, sid, cookie, new SupportFunctionCallback(this)).execute();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void falied() {
        Log.e("LoginServerTask", "falied: ");
    }

    @Override
    public void finish() {
        login.needsRefresh = false;
    }
}

/*
 * First step of saving auto-reply settings. It reads the session id var.sid from a server
 * response, builds the user:setAttrs URL on the account's server, and posts the prepared request
 * body with an AutoReplySaveCallback, which reuses this object's activity and dialog. A JSON error
 * shows a toast and dismisses the dialog unless the activity is destroyed.
 */
package net.renrira.smail.activity.setup;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import net.renrira.smail.api.HttpPostTask;
import net.renrira.smail.api.RequestCallback;

class AutoReplyUpdateCallback implements RequestCallback {

    final String requestBody;

    final ProgressDialog progressDialog;

    final AccountSetupAutorelpyActivity activity;

    AutoReplyUpdateCallback(AccountSetupAutorelpyActivity activity, String requestBody, ProgressDialog progressDialog) {
        this.activity = activity;
        this.requestBody = requestBody;
        this.progressDialog = progressDialog;
    }

    @Override
    public void falied() {
        Toast.makeText(this.activity, "修改失败", 0).show();
        this.finish();
    }

    @Override
    public void finish() {
        if (!this.activity.destroyed) {
            this.progressDialog.dismiss();
        }

    }

    @Override
    public void success(String response) {
        String url;
        try {
            JSONObject json = new JSONObject(response);
            url = json.getJSONObject("var").getString("sid");
            // An empty sid ends here, with no second request and no message.
            if (!TextUtils.isEmpty(url)) {
                // Example: sid abc gives <server>/s/json?func=user:setAttrs&sid=abc, where
                // <server> is the account's server URL.
                url = this.activity.account.getServerUrl() + "/s/json?func=user:setAttrs&sid=" + url;
                (new HttpPostTask(this.activity, url, this.requestBody, new AutoReplySaveCallback(this))).execute(new Void[0]);
            }
        } catch (JSONException e) {
            // A response without var.sid is logged and reported to the user as a failure.
            e.printStackTrace();
            this.falied();
        }

    }
}

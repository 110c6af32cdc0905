/*
 * Second step after LoginServerCallback: parses the feature response, writes six flags onto the
 * login screen's account and saves it. The keys must sit under var.$ajc, with supportTrs in app
 * and the other five in user. Its finish clears the login screen's needsRefresh, which lets
 * ServerQueryCallback act on its next response.
 */
package net.renrira.smail.activity.setup;

import android.util.Log;

import net.renrira.smail.AccountManager;
import net.renrira.smail.api.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoginServerCallback - nested in anonymous class
 */
class SupportFunctionCallback implements RequestCallback {
    /**
     * Gives access to the login screen through parent.login.
     */
    final LoginServerCallback parent;

    SupportFunctionCallback(LoginServerCallback parent) {
        this.parent = parent;
    }

    @Override
    public void success(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject jsonObject1 = jsonObject.getJSONObject("var");
            JSONObject ajc = jsonObject1.getJSONObject("$ajc");
            JSONObject app = ajc.getJSONObject("app");
            // A missing key or a non-boolean value throws JSONException before any setter runs, so
            // the account is left unchanged and unsaved.
            boolean supportTrs = app.getBoolean("supportTrs");
            JSONObject user = ajc.getJSONObject("user");
            boolean supportRecallMail = user.getBoolean("supportRecallMail");
            boolean enableSendWebReadOnlyMail = user.getBoolean("enableSendWebReadOnlyMail");
            boolean sysSupportSMIME = user.getBoolean("sysSupportSMIME");
            boolean supportSMIME = user.getBoolean("supportSMIME");
            boolean orgSupportSMIME = user.getBoolean("orgSupportSMIME");
            parent.login.account.setSupportTrs(supportTrs);
            parent.login.account.setSupportRecallMail(supportRecallMail);
            parent.login.account.setEnableSendWebReadOnlyMail(enableSendWebReadOnlyMail);
            parent.login.account.setSysSupportSMIME(sysSupportSMIME);
            parent.login.account.setSupportSMIME(supportSMIME);
            parent.login.account.setOrgSupportSMIME(orgSupportSMIME);
            parent.login.account.save(AccountManager.getInstance(parent.login));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void falied() {
        Log.e("SupportFunctionTask", "falied: ");
    }

    @Override
    public void finish() {
        // The same reset that LoginServerCallback.finish performs.
        parent.login.needsRefresh = false;
    }
}

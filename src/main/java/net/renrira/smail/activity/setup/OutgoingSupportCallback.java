/*
 * Parses the feature response of the request started by OutgoingQueryCallback, writes six flags
 * onto the outgoing screen's account and saves it. The response must hold var.$ajc.app.supportTrs
 * and five boolean fields under var.$ajc.user. The screen is reached through the parent callback's
 * outgoing field.
 */
package net.renrira.smail.activity.setup;

import net.renrira.smail.AccountManager;
import net.renrira.smail.api.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OutgoingQueryCallback - nested in anonymous class
 */
class OutgoingSupportCallback implements RequestCallback {
    /**
     * Copies the feature flags onto the outgoing screen's account.
     */
    final OutgoingQueryCallback parent;

    OutgoingSupportCallback(OutgoingQueryCallback parent) {
        this.parent = parent;
    }

    @Override
    public void success(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONObject jsonObject1 = jsonObject.getJSONObject("var");
            JSONObject ajc = jsonObject1.getJSONObject("$ajc");
            JSONObject app = ajc.getJSONObject("app");
            // getBoolean also accepts the strings "true" and "false"; any other value, or a
            // missing key, throws JSONException.
            boolean supportTrs = app.getBoolean("supportTrs");
            JSONObject user = ajc.getJSONObject("user");
            boolean supportRecallMail = user.getBoolean("supportRecallMail");
            boolean enableSendWebReadOnlyMail = user.getBoolean("enableSendWebReadOnlyMail");
            boolean sysSupportSMIME = user.getBoolean("sysSupportSMIME");
            boolean supportSMIME = user.getBoolean("supportSMIME");
            boolean orgSupportSMIME = user.getBoolean("orgSupportSMIME");
            // Every value is read before any setter runs, so a parse failure leaves the account
            // unchanged and unsaved.
            parent.outgoing.account.setSupportTrs(supportTrs);
            parent.outgoing.account.setSupportRecallMail(supportRecallMail);
            parent.outgoing.account.setEnableSendWebReadOnlyMail(enableSendWebReadOnlyMail);
            parent.outgoing.account.setSysSupportSMIME(sysSupportSMIME);
            parent.outgoing.account.setSupportSMIME(supportSMIME);
            parent.outgoing.account.setOrgSupportSMIME(orgSupportSMIME);
            // The outgoing screen serves as the context for AccountManager.
            parent.outgoing.account.save(AccountManager.getInstance(parent.outgoing));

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

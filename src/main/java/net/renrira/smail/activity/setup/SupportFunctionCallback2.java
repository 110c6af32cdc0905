/*
 * Final callback of the login chain started by ServerLoginTask. It reads feature flags from
 * var.$ajc in the response, copies them onto the activity's account, saves the account and signals
 * that it is ready. Both a failed request and a malformed response end in onAutoReplyCheckFailed.
 */
package net.renrira.smail.activity.setup;

import android.util.Log;

import net.renrira.smail.AccountManager;
import net.renrira.smail.api.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store Support Function
 */
class SupportFunctionCallback2 implements RequestCallback {
    final ServerLoginTask outer;

    SupportFunctionCallback2(ServerLoginTask serverLoginTask) {
        outer = serverLoginTask;
    }

    @Override
    public void falied() {
        Log.e("SupportFunctionTask", "falied: ");
        outer.activity.onAutoReplyCheckFailed();
    }

    @Override
    public void finish() {
    }

    @Override
    public void success(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // Every lookup uses a get method, so a missing key or a non-boolean value throws
            // JSONException.
            JSONObject ajc = json.getJSONObject("var").getJSONObject("$ajc");
            boolean supportTrs = ajc.getJSONObject("app").getBoolean("supportTrs");
            JSONObject user = ajc.getJSONObject("user");
            boolean supportRecallMail = user.getBoolean("supportRecallMail");
            boolean enableSendWebReadOnlyMail = user.getBoolean("enableSendWebReadOnlyMail");

            boolean sysSupportSMIME = user.getBoolean("sysSupportSMIME");
            boolean supportSMIME = user.getBoolean("supportSMIME");
            boolean orgSupportSMIME = user.getBoolean("orgSupportSMIME");

            // All six values are read before any setter runs, so a parse failure leaves the
            // account exactly as it was.
            outer.activity.account.setSupportTrs(supportTrs);
            outer.activity.account.setSupportRecallMail(supportRecallMail);
            outer.activity.account.setEnableSendWebReadOnlyMail(enableSendWebReadOnlyMail);

            outer.activity.account.setSysSupportSMIME(sysSupportSMIME);
            outer.activity.account.setSupportSMIME(supportSMIME);
            outer.activity.account.setOrgSupportSMIME(orgSupportSMIME);

            // The account is saved before onAccountReady, so the activity sees the stored flags.
            outer.activity.account.save(AccountManager.getInstance(outer.activity));
            outer.activity.onAccountReady();
        } catch (JSONException e) {
            e.printStackTrace();
            // Parse errors go through falied(), which logs and reports to the activity in the same
            // way as a failed request.
            falied();
        }
    }
}

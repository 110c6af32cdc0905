/*
 * Gson model of a server reply with a code string and, under the key var, the auto-reply
 * configuration. It also parses and rewrites the account's stored settings.
 */
package net.renrira.smail.activity.setup;

import com.google.gson.annotations.SerializedName;

class AutoReplyResponse{
    final transient AccountSetupAutorelpyActivity activity;

    @SerializedName("code")
    public String code;
    @SerializedName("var")
    public AutoReplyConfig data;

    AutoReplyResponse(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity) {
        this.activity = accountSetupAutorelpyActivity;
    }
}

package net.renrira.smail.activity.setup;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body for the setAttrs request: the config goes under "attrs".
 */
public class AutoReplyPayload {
    /**
     * Transient, so Gson leaves the activity out of the JSON.
     */
    final transient AccountSetupAutorelpyActivity activity;

    @SerializedName("attrs")
    public AutoReplyConfig attrs;

    public AutoReplyPayload(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity) {
        this.activity = accountSetupAutorelpyActivity;
    }


}

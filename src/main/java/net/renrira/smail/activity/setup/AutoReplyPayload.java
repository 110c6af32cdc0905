package net.renrira.smail.activity.setup;

import com.google.gson.annotations.SerializedName;

/**
 * Gson body for the setAttrs request: the config goes under "attrs".
 */
public class AutoReplyPayload {
    /**
     * This field is final and set by the constructor, and Gson skips neither final nor unannotated
     * fields unless told to.
     */
    final AccountSetupAutorelpyActivity activity;

    @SerializedName("attrs")
    public AutoReplyConfig attrs;

    public AutoReplyPayload(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity) {
        this.activity = accountSetupAutorelpyActivity;
    }


}

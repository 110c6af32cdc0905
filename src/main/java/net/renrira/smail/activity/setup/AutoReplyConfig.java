/*
 * Gson model of auto-reply settings: the condition, welcomeTip, mode and reply text under
 * autorep_* keys. AutoReplySaveCallback sets mode to 1 when the mode checkbox is checked and to 0
 * otherwise.
 */
package net.renrira.smail.activity.setup;

import com.google.gson.annotations.SerializedName;

class AutoReplyConfig{
    final transient AccountSetupAutorelpyActivity activity;

    @SerializedName("autorep_condition")
    public AutoReplyCondition condition;
    @SerializedName("autorep_welcometip")
    public int welcomeTip;
    @SerializedName("autorepmode")
    public int mode;
    @SerializedName("autoreptext")
    public String text;

    AutoReplyConfig(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity) {
        this.activity = accountSetupAutorelpyActivity;
    }
}

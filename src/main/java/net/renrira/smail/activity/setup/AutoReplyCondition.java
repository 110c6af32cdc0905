/*
 * Gson model of an auto-reply condition, mapping begin time, end time and inStation to the keys
 * begintime, endtime and instation. The transient activity reference stays out of the JSON.
 */
package net.renrira.smail.activity.setup;

import com.google.gson.annotations.SerializedName;

class AutoReplyCondition{
    final transient AccountSetupAutorelpyActivity activity;

    @SerializedName("begintime")
    public String beginTime;
    @SerializedName("endtime")
    public String endTime;
    @SerializedName("instation")
    public String inStation;

    AutoReplyCondition(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity) {
        this.activity = accountSetupAutorelpyActivity;
    }
}

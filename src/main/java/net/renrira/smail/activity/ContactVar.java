package net.renrira.smail.activity;

import com.google.gson.annotations.SerializedName;

/**
 * One address book entry of oab:listEx, with the attributes ServerApi asks for.
 */
class ContactVar {
    @SerializedName("true_name")
    String name;
    String email;
}

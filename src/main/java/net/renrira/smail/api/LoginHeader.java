/*
 * Gson writes this as a JSON object with one "header" field.
 */
package net.renrira.smail.api;

import com.google.gson.annotations.SerializedName;

class LoginHeader {

    @SerializedName("header")
    String header;
}

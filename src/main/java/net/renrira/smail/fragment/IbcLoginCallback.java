/*
 * Callbacks an activity implements for login by password, by key or by code, plus an error report
 * carrying a message.
 */
package net.renrira.smail.fragment;

import net.renrira.smail.crypto.Decryptor;

public interface IbcLoginCallback {
    void onLogin(String account,String password);
    void onLoginWithKey(String account, String password, Decryptor decryptor);
    void onLoginWithCode(String account, String password, String code);
    void onError(String message);
}

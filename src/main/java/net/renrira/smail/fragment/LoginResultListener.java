/*
 * Receives a login status code and a message, which is error text on failure.
 */
package net.renrira.smail.fragment;

public interface LoginResultListener {
    void onLoginResult(int status, String message);
}

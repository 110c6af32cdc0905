/*
 * Receives the outcome of the forgotten-password flow: a status, the recovered password and a
 * message.
 */
package net.renrira.smail.fragment;

public interface ForgetPwdResultListener {
    void onForgetPwdResult(int status, String pwd, String message);
}

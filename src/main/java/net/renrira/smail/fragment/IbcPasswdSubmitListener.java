/*
 * Receives the old password, the new password and a hint on submit.
 */
package net.renrira.smail.fragment;

public interface IbcPasswdSubmitListener {
    void onSubmit(String oldPassword, String newPassword, String passwdHint);
}

/*
 * Receives ChangeIbcPasswdTask's result code and the owner fragment's userId field text.
 */
package net.renrira.smail.fragment;

public interface ChangeIbcPasswdListener {
    void onPasswdChangeResult(int resultCode, String userId);
}

/*
 * Callback receiving a reset result code and its message text.
 */
package net.renrira.smail.fragment;

/**
 * IBC重置密码结果回调
 * 
 */
public interface ResetPasswordCallback {
	public void onResetResult(int result, String resultString);
}

/*
 * Callback through which StartTwoFactorTask reports its result code and error message.
 */
package net.renrira.smail.fragment;

public interface TwoFactorResultListener {
	public void onTwoFactorResult(int result, String message);
}

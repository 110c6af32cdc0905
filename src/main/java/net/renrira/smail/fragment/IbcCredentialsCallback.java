/*
 * Callback interface receiving an account with its current and new password.
 */
package net.renrira.smail.fragment;

/**
 * 获取IBC密码结果回调
 * 
 */
public interface IbcCredentialsCallback {
	public void onLoginWithCode(String account, String currentPassword,
			String newPassword);
}

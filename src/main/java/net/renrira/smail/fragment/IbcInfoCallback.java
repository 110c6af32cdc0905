/*
 * Callback interface receiving an account, its current password, mobile phone and icbcCardId.
 */
package net.renrira.smail.fragment;

public interface IbcInfoCallback {
	public void onIbcInfo(String account, String currentPassword,
			String mobilePhone, String icbcCardId);
}

/*
 * Callback that RegisterIbcConfirmListener calls with the dialog's user id.
 */
package net.renrira.smail.fragment;

/**
 * IBC注册结果对话框回调函数
 */
public interface RegisterIbcDialogListener {
	
	public void onError(String userId);
	
}

/*
 * Callback through which a ProgressDialogFragment reports its dismissal to its host.
 */
package net.renrira.smail.fragment;

/**
 * 进度条弹出对话框Listener
 * 
 */
public interface ProgressDialogListener {
	public void onProgressDialogDismissed(ProgressDialogFragment progressDialogFragment);
}

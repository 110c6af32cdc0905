/*
 * Closes RegisterIbcDialogFragment when its cancel button is pressed, without notifying the
 * activity or anyone else.
 */
package net.renrira.smail.fragment;

import android.content.DialogInterface;

/**
 * IBC注册取消按钮Listener
 * 
 */
class RegisterIbcCancelListener implements DialogInterface.OnClickListener {
	final RegisterIbcDialogFragment dialog;

	RegisterIbcCancelListener(RegisterIbcDialogFragment inDialog) {
		super();
		this.dialog = inDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		this.dialog.dismiss();
	}
}

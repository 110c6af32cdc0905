/*
 * Confirms the IBC registration dialog: dismisses it and passes its userId to the activity's
 * onError.
 */
package net.renrira.smail.fragment;

import android.content.DialogInterface;

/**
 * IBC注册确认按钮Listener
 * 
 */
class RegisterIbcConfirmListener implements DialogInterface.OnClickListener {
	final RegisterIbcDialogFragment dialog;

	RegisterIbcConfirmListener(RegisterIbcDialogFragment inDialog) {
		super();
		this.dialog = inDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		this.dialog.dismiss();
		// The activity must implement RegisterIbcDialogListener or the cast throws. A null
		// activity casts fine and is skipped.
		RegisterIbcDialogListener listener = (RegisterIbcDialogListener) this.dialog.getActivity();
		if (listener != null) {
			listener.onError(this.dialog.userId);
		}
	}
}

/*
 * Negative button handler for CustomConfirmDialog: reads the listener at click time, calls
 * onNegative with the request code when one is set, and always dismisses the dialog afterwards.
 */
package net.renrira.smail.fragment;

import android.view.View;

/**
 * Listener for cancel events on confirmation dialog.
 */
class CustomConfirmNegativeListener implements View.OnClickListener {

	final CustomConfirmDialog dialog;
	final int requestCode;

	CustomConfirmNegativeListener(
			CustomConfirmDialog dialog,
			int requestCode) {

		this.dialog = dialog;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View view) {
		CustomConfirmCallback l = dialog.getListener();

		if (l != null) {
			l.onNegative(dialog, requestCode);
		}

		dialog.dismiss();
	}
}

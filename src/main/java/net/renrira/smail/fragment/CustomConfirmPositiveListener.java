/*
 * Positive button handler for CustomConfirmDialog: reports onPositive with the request code to the
 * listener present at click time, then dismisses the dialog in every case.
 */
package net.renrira.smail.fragment;

import android.view.View;

/**
 * Listener for confirmation events.
 */
class CustomConfirmPositiveListener implements View.OnClickListener {

	final CustomConfirmDialog dialog;
	final int requestCode;

	CustomConfirmPositiveListener(
			CustomConfirmDialog dialog,
			int requestCode) {
		this.dialog = dialog;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View view) {
		CustomConfirmCallback l = dialog.getListener();

		if (l != null) {
			l.onPositive(dialog, requestCode);

		}

		dialog.dismiss();
	}
}

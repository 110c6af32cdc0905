/*
 * Forwards a click to the dialog's listener, which then decides about dismissal; only when no
 * listener is set does the dialog close itself.
 */
package net.renrira.smail.fragment;

import android.view.View;

class CustomAlertClickListener implements View.OnClickListener {
	final CustomAlertDialog dialog;
	final int requestCode;

	CustomAlertClickListener(CustomAlertDialog dialog,
			int requestCode) {
		this.dialog = dialog;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View v) {
		CustomAlertCallback l = dialog.getListener();
		if (l != null) {
			l.onAlertClick(dialog, requestCode);
		} else {
			dialog.dismiss();
		}
	}
}

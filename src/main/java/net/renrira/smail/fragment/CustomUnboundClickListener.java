/*
 * Passes a click on CustomUnboundDialog to its DialogResultListener with the request code; it
 * never dismisses the dialog and does nothing when no listener is set.
 */
package net.renrira.smail.fragment;

import android.view.View;

class CustomUnboundClickListener implements View.OnClickListener {
	final CustomUnboundDialog dialog;
	final int requestCode;

	CustomUnboundClickListener(CustomUnboundDialog dialog,
			int requestCode) {
		this.dialog = dialog;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View v) {
		DialogResultListener l = dialog.getListener();
		if (l != null) {
			l.onDialogResult(dialog, requestCode);
		}
	}
}

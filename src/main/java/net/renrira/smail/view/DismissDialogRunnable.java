/*
 * Dismisses the dialog only while its activity is not finishing and the dialog is showing, then
 * calls the callback's onDialogShown either way.
 */
package net.renrira.smail.view;

import android.app.Activity;

class DismissDialogRunnable implements Runnable {
	final CustomDialog dialog;

	DismissDialogRunnable(CustomDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		if (!((Activity) dialog.context).isFinishing() && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		if(dialog.callback != null) {
			dialog.callback.onDialogShown(dialog);
		}
	}
}

/*
 * Closes the error dialog after telling the fragment whether the error lets the user edit the
 * settings.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class ErrorDialogClickListener implements DialogInterface.OnClickListener {
	final AccountCheckSettingsFragment.ErrorDialog dialog;
	final int which;
	final AccountCheckSettingsFragment fragment;
	
	ErrorDialogClickListener(AccountCheckSettingsFragment.ErrorDialog dialog, int which, AccountCheckSettingsFragment fragment) {
		this.dialog = dialog;
		this.which = which;
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Uses the which value given at construction, not the clicked button's; only 12 and 13
		// give true, e.g. 5 gives false.
		final boolean editable = (this.which == 13 || this.which == 12);
		fragment.onErrorDialogClosed(editable);
		this.dialog.dismiss();
	}
}

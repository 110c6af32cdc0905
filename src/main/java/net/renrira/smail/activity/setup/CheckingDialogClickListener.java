/*
 * Button handler for the checking dialog: dismisses it, then asks the dialog's target fragment to
 * cancel the running check.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

class CheckingDialogClickListener implements DialogInterface.OnClickListener {
	final AccountCheckSettingsFragment.CheckingDialog dialog;
	
	CheckingDialogClickListener(AccountCheckSettingsFragment.CheckingDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
		final AccountCheckSettingsFragment target = (AccountCheckSettingsFragment) this.dialog.getTargetFragment();
		// getTargetFragment returns null when no target was set, and the cancel call is skipped in
		// that case.
		if (target != null) {
			target.cancelCheck();
		}
	}
}

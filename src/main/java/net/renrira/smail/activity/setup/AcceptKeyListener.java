/*
 * Dialog button handler that restarts the settings check with true, passing the data held by the
 * key dialog it was built with.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * AccountCheckSettingsFragment.AcceptKeyDialog - created anonymously
 */
class AcceptKeyListener implements DialogInterface.OnClickListener {
    final AccountCheckSettingsFragment.AcceptKeyDialog dialog;
    final AccountCheckSettingsFragment fragment;

    AcceptKeyListener(AccountCheckSettingsFragment.AcceptKeyDialog dialog, AccountCheckSettingsFragment fragment) {
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // this.dialog is the stored key dialog; the dialog parameter shadows it and is only the
        // platform interface.
        fragment.startCheck(true, this.dialog.data);
    }
}

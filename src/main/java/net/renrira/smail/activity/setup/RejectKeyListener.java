/*
 * Dialog button handler that restarts the settings check with false and no key data, the
 * counterpart of AcceptKeyListener, which passes true and the dialog's data.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * AccountCheckSettingsFragment.AcceptKeyDialog - created anonymously
 */
class RejectKeyListener implements DialogInterface.OnClickListener {
    final AccountCheckSettingsFragment.AcceptKeyDialog dialog;
    final AccountCheckSettingsFragment fragment;

    RejectKeyListener(AccountCheckSettingsFragment.AcceptKeyDialog dialog, AccountCheckSettingsFragment fragment) {
        this.dialog = dialog;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        fragment.startCheck(false, null);
    }
}

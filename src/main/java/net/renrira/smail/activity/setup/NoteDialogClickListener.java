/*
 * Button handler of the provider note dialog: it continues with provider setup when the host
 * activity is the login screen, and dismisses the dialog in every case.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * NoteDialogFragment - created anonymously
 */
class NoteDialogClickListener implements DialogInterface.OnClickListener {
    final AccountSetupLogin.NoteDialogFragment fragment;

    NoteDialogClickListener(AccountSetupLogin.NoteDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = fragment.getActivity();
        // getActivity can be null once the fragment is detached; instanceof is false for null, so
        // the setup call is then skipped.
        if (activity instanceof AccountSetupLogin) {
            ((AccountSetupLogin)activity).startProviderSetup();
        }
        fragment.dismiss();
    }
}

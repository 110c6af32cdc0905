/*
 * Builds a one-button alert that names the duplicate address. The address travels in the
 * fragment's arguments bundle, so it is still there when the fragment is recreated, and the
 * confirm button hands the fragment to DuplicateDialogDismissListener.
 */
package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import net.renrira.smail.R;

/**
 * Tells the user that the address already belongs to an account.
 */
public class DuplicateAccountDialogFragment extends DialogFragment {
    private static final String ARG_EMAIL = "email";

    /**
     * Create the fragment through this method, not the constructor: onCreateDialog reads ARG_EMAIL
     * from the arguments set here.
     */
    public static DuplicateAccountDialogFragment newInstance(String email) {
        DuplicateAccountDialogFragment fragment = new DuplicateAccountDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The address fills the format argument of the message resource below.
        String email = getArguments().getString(ARG_EMAIL);
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.account_duplicate_dlg_title)
                .setMessage(getString(R.string.account_duplicate_dlg_message_fmt, email))
                .setPositiveButton(R.string.confirm, new DuplicateDialogDismissListener(this))
                .create();
    }
}

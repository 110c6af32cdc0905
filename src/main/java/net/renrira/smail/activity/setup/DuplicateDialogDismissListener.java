/*
 * Click listener for the duplicate-account dialog. Any button first dismisses the dialog fragment
 * and then pops the top entry off its fragment manager's back stack.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * Dismiss the dialog and pop the fragment back stack.
 */
class DuplicateDialogDismissListener implements DialogInterface.OnClickListener {
    final DuplicateAccountDialogFragment fragment;

    DuplicateDialogDismissListener(DuplicateAccountDialogFragment duplicateAccountDialogFragment) {
        fragment = duplicateAccountDialogFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
        fragment.getFragmentManager().popBackStack();
    }
}

/*
 * Asks the user to confirm iBC registration with yes and no buttons, each handled by a listener
 * that receives this fragment.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import net.renrira.smail.R;

public class RegisterIbcDialogFragment extends DialogFragment {
	private static final String ARG_USER_ID = "userId";
	
	public static RegisterIbcDialogFragment newInstance(String userId) {
        RegisterIbcDialogFragment fragment = new RegisterIbcDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
    }

	/**
	 * Filled from the arguments in onCreateDialog, so it is set before either button listener can
	 * run.
	 */
	String userId;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Bundle args = getArguments();
	    userId = args.getString(ARG_USER_ID);
	    
		Activity activity = getActivity();
		Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.ibc_register_info)
                .setPositiveButton(R.string.confirm_yes, new RegisterIbcConfirmListener(this))
                .setNegativeButton(R.string.confirm_no, new RegisterIbcCancelListener(this))
                .create();

        // Touching outside does not close the dialog, so the buttons or the back key must be used.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
	}
}

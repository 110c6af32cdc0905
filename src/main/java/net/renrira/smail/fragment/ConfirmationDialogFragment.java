/*
 * Wraps a standard AlertDialog with a title, a message and positive and negative buttons, all
 * taken from fragment arguments so they survive recreation. The title and both button labels are
 * string resource ids; the message is a plain string. Each button is wired to a listener that
 * receives this fragment.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ConfirmationDialogFragment extends DialogFragment {
	private static final String titleKey = "title";
	private static final String messageKey = "message";
	private static final String confirmButtonKey = "confirm_button";
	private static final String cancelButtonKey = "cancle_button";

	public static final String TAG = "ConfirmationDialogFragment";

	public static ConfirmationDialogFragment newInstance(int title, String message, int confrim, int cancle) {
		ConfirmationDialogFragment f = new ConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putInt(titleKey, title);
		args.putString(messageKey, message);
		args.putInt(confirmButtonKey, confrim);
		args.putInt(cancelButtonKey, cancle);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create a new AlertDialog Builder
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		// Retrieve arguments set in newInstance
		Bundle args = getArguments();
		// Arguments must come from newInstance: a missing key reads as 0, which names no string
		// resource.
		alert.setTitle(args.getInt(titleKey));
		alert.setMessage(args.getString(messageKey));
		alert.setPositiveButton(args.getInt(confirmButtonKey), new ConfirmationPositiveListener(this));
		alert.setNegativeButton(args.getInt(cancelButtonKey), new ConfirmationNegativeListener(this));
		// Create the AlertDialog from the Builder and return it
		AlertDialog dialog = alert.create();
		return dialog;
	}
}

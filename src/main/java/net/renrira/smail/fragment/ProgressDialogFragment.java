/*
 * Shows an indeterminate progress dialog with an optional title, a message and a single cancel
 * button. When the dialog is cancelled, both the host activity, if it implements
 * ProgressDialogListener, and the callback given to setCallback are told, so one cancel can reach
 * two listeners.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.renrira.smail.R;
import net.renrira.smail.helper.StringUtils;

public class ProgressDialogFragment extends DialogFragment {
	protected static final String ARG_TITLE = "title";
	protected static final String ARG_MESSAGE = "message";
	/**
	 * Held only in this field and not in the arguments, so a recreated instance has none until
	 * setCallback is called again.
	 */
	ProgressDialogListener callback;

	public static ProgressDialogFragment newInstance(String title,
			String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	public void setCallback(ProgressDialogListener callback) {
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (getActivity() != null
				&& getActivity() instanceof ProgressDialogListener) {
			((ProgressDialogListener) getActivity())
					.onProgressDialogDismissed(this);
		}

		if (this.callback != null) {
			this.callback.onProgressDialogDismissed(this);
		}
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		Bundle bundle = getArguments();
		String title = bundle.getString(ARG_TITLE);
		String message = bundle.getString(ARG_MESSAGE);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(true);
		// An empty or null title leaves the dialog without a title; the message is set either way.
		if (!StringUtils.isEmpty(title)) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				activity.getString(R.string.cancel_action), new ProgressDialogClickListener(this));
		return dialog;
	}
}

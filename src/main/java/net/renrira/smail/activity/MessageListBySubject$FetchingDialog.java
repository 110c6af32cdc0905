/*
 * Indeterminate progress dialog whose text follows a numeric state. The initial state arrives as
 * the target request code set by newInstance, and updateMessage changes the text while the dialog
 * is shown. onSaveInstanceState keeps the current text so that onCreateDialog restores it instead
 * of recomputing it. Cancelling the dialog tells the hosting MessageListBySubject to cancel its
 * task fragment.
 */
package net.renrira.smail.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import net.renrira.smail.R;

public class MessageListBySubject$FetchingDialog 	extends DialogFragment {
	public static final String dialogTag = "FetchingDialog";
	private final String progressArgKey = "FetchingDialog.Progress";

	private String message;

	public static MessageListBySubject$FetchingDialog newInstance(int action) {
		MessageListBySubject$FetchingDialog dialog = new MessageListBySubject$FetchingDialog();
		// With a null target fragment only the request code matters, and onCreateDialog reads it
		// back through getTargetRequestCode.
		dialog.setTargetFragment(null, action);
		return dialog;
	}

	/**
	 * State 0 maps to the fetching-certificate text; every other value, such as 2 or 4, maps to
	 * error_unsettled.
	 */
	private String messageForState(int state) {
		int messageId;
		switch (state) {
			case 0:
				messageId = R.string.fetching_certificate;
				break;
			default:
				messageId = R.string.error_unsettled ;
		}
		return getActivity().getString(messageId);
	}

	/**
	 * Update the message displayed and the state represented.
	 */
	public void updateMessage(int state) {
		message = messageForState(state);
		// The cast holds because ProgressDialog extends AlertDialog. Before the dialog exists only
		// the field changes, and onCreateDialog then shows that text.
		AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null && message != null) {
			dialog.setMessage(message);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		MessageListBySubject messageListBySubject = (MessageListBySubject) getActivity();
		// getActivity() is null once the fragment is detached, and the cancel request is skipped
		// then.
		if (messageListBySubject != null) {
			messageListBySubject.cancelTaskFragment();
		}
		super.onCancel(dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();

		if (savedInstanceState != null) {
			message = savedInstanceState.getString(progressArgKey);
		}

		if (message == null) {
			int action = getTargetRequestCode();
			message = messageForState(action);
		}

		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setMessage(message);
		dialog.setButton(Dialog.BUTTON_NEGATIVE,
				context.getString(R.string.cancel_action),
						 new FetchingDialogCancelListener(this));
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(progressArgKey, message);
	}
}

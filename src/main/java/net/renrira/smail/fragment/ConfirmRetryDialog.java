/*
 * Shows a confirm-or-retry dialog whose title, message and both button labels come from the
 * caller. An integer id lets one callback tell several dialogs apart. All values travel through
 * fragment arguments and are read back in onCreateDialog. Each button gets its own listener
 * holding this fragment and the id, and getListener finds who should be told.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.renrira.smail.R;

public class ConfirmRetryDialog extends DialogFragment {

	private static final String dialogIdKey = "dialogId";
	private static final String titleKey = "title";
	private static final String messageKey = "dialogMessage";
	private static final String okTitleKey = "okTitle";
	private static final String cancelTitleKey = "cancleTitle";

	public static ConfirmRetryDialog newInstance(int dialogId, String title, String message, String okTitle, String cancleTitle) {
		ConfirmRetryDialog f = new ConfirmRetryDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(titleKey, title);
		args.putString(messageKey, message);
		args.putString(okTitleKey, okTitle);
		args.putString(cancelTitleKey, cancleTitle);
		f.setArguments(args);
		return f;
	}

	/**
	 * The target fragment wins if it implements ConfirmRetryCallback, otherwise the activity is
	 * used. Returns null when neither does, so callers must check.
	 */
	final ConfirmRetryCallback getListener() {
		ConfirmRetryCallback listener = null;

		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null && (targetFragment instanceof ConfirmRetryCallback)) {
			listener = (ConfirmRetryCallback) targetFragment;
		} else if (getActivity() instanceof ConfirmRetryCallback) {
			listener = (ConfirmRetryCallback) getActivity();
		}

		return listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The id is read once here and captured by both button listeners.
		final int dialogId = args.getInt(dialogIdKey);
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.frament_retry_layout, null);
		TextView messageView = (TextView) layout.findViewById(R.id.confirm_message);
		messageView.setText(args.getString(messageKey));
		TextView titleView = (TextView) layout.findViewById(R.id.confirm_title);
		titleView.setText(args.getString(titleKey));
		Button ok = (Button) layout.findViewById(R.id.finish);
		ok.setText(args.getString(okTitleKey));
		ok.setOnClickListener(new ConfirmRetryPositiveListener(this, dialogId));
		Button cancle = (Button) layout.findViewById(R.id.cancle);
		cancle.setText(args.getString(cancelTitleKey));
		cancle.setOnClickListener(new ConfirmRetryNegativeListener(this, dialogId));
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		// Taps outside are ignored, so the user has to press a button or use the back key.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}

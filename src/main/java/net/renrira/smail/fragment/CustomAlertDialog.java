/*
 * Shows a one-button message dialog from a custom layout, with an optional title and an integer id
 * that is passed to the click listener. Three factories fill the arguments. Two take strings, one
 * of them adding a cancelable flag, and one resolves string resources through a Context at
 * creation time. onCreateDialog reads the arguments back, and getListener picks the callback from
 * the target fragment or the host activity.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.renrira.smail.R;

public class CustomAlertDialog extends DialogFragment {
	private static final String messageContentKey = "messageContent";
	private static final String okTitleKey = "okTitle";
	private static final String messageTitleKey = "message_title";
	private static final String dialogIdKey = "dialogId";
	private static final String cancelableKey = "cancelable";

	public static CustomAlertDialog newInstance(int dialogId, String title, String content, String positive) {
		CustomAlertDialog f = new CustomAlertDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(messageTitleKey, title);
		args.putString(messageContentKey, content);
		args.putString(okTitleKey, positive);
		f.setArguments(args);
		return f;
	}

	public static CustomAlertDialog newInstance(int dialogId, String title, String content, String positive, boolean cancelable) {
		CustomAlertDialog f = new CustomAlertDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putBoolean(cancelableKey, cancelable);
		args.putString(messageTitleKey, title);
		args.putString(messageContentKey, content);
		args.putString(okTitleKey, positive);
		f.setArguments(args);
		return f;
	}

	/**
	 * No title is stored here, so the title view and divider are not made visible. The texts are
	 * resolved once, in whatever language is current at this call.
	 */
	public static CustomAlertDialog newInstance(Context context, int dialogId, int content, int positive) {
		CustomAlertDialog f = new CustomAlertDialog();
		Resources res = context.getResources();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(messageContentKey, res.getString(content));
		args.putString(okTitleKey, res.getString(positive));
		f.setArguments(args);
		return f;
	}

	/**
	 * Tries the target fragment first, then the activity. Returns null when neither implements
	 * CustomAlertCallback.
	 */
	final CustomAlertCallback getListener() {
		CustomAlertCallback listener = null;

		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null && (targetFragment instanceof CustomAlertCallback)) {
			listener = (CustomAlertCallback) targetFragment;
		} else if (getActivity() instanceof CustomAlertCallback) {
			listener = (CustomAlertCallback) getActivity();
		}

		return listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int dialogId = args.getInt(dialogIdKey);
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_alert_dialog, null);
		TextView messageContent = (TextView) layout.findViewById(R.id.message_content);
		Button positive = (Button) layout.findViewById(R.id.btn_positive);
		positive.setText(args.getString(okTitleKey));
		messageContent.setText(args.getString(messageContentKey));
		// The title and its divider are shown only when a title string was given. A null title
		// leaves both as the layout declares them.
		if (args.getString(messageTitleKey) != null) {
			TextView messageTitle = (TextView) layout.findViewById(R.id.message_title);
			messageTitle.setVisibility(View.VISIBLE);
			messageTitle.setText(args.getString(messageTitleKey));
			layout.findViewById(R.id.title_divier).setVisibility(View.VISIBLE);
		}
		positive.setOnClickListener(new CustomAlertClickListener(this, dialogId));
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		// A missing flag defaults to true, so only the five-argument factory called with false
		// makes the dialog modal. setCancelable(false) blocks the back key, and the outside-touch
		// call blocks taps outside.
		if (!args.getBoolean(cancelableKey, true)) {
			setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		} else {
			dialog.setCanceledOnTouchOutside(true);
		}
		return dialog;
	}

}

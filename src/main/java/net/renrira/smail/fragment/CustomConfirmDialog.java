/*
 * Shows a confirmation dialog with OK and cancel buttons and an optional neutral button, built
 * from a custom layout. An integer id tags the dialog and is passed to each button's listener.
 * Four factories store the message and labels in fragment arguments: two also store a title, the
 * six-argument one adds the neutral label, and one resolves resource ids through a Context.
 * onCreateDialog rebuilds the view from the arguments, and getListener resolves the callback from
 * the target fragment or the activity.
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

public class CustomConfirmDialog extends DialogFragment {

	private static final String dialogIdKey = "dialogId";
	private static final String dialogMessageKey = "dialogMessage";
	private static final String okTitleKey = "okTitle";
	private static final String naturalKey = "natrual";
	private static final String cancelTitleKey = "cancleTitle";
	private static final String titleKey = "title";

	public static CustomConfirmDialog newInstance(int dialogId, String message, String okTitle, String cancleTitle) {
		CustomConfirmDialog f = new CustomConfirmDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(dialogMessageKey, message);
		args.putString(okTitleKey, okTitle);
		args.putString(cancelTitleKey, cancleTitle);
		f.setArguments(args);
		return f;
	}

	public static CustomConfirmDialog newInstance(int dialogId, String title, String message, String okTitle, String cancleTitle) {
		CustomConfirmDialog f = new CustomConfirmDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(titleKey, title);
		args.putString(dialogMessageKey, message);
		args.putString(okTitleKey, okTitle);
		args.putString(cancelTitleKey, cancleTitle);
		f.setArguments(args);
		return f;
	}

	public static CustomConfirmDialog newInstance(int dialogId, String title, String message, String okTitle, String natural, String cancleTitle) {
		CustomConfirmDialog f = new CustomConfirmDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(titleKey, title);
		args.putString(dialogMessageKey, message);
		args.putString(okTitleKey, okTitle);
		args.putString(naturalKey, natural);
		args.putString(cancelTitleKey, cancleTitle);
		f.setArguments(args);
		return f;
	}

	/**
	 * Strings are resolved at call time and saved as text, so they do not follow a later language
	 * change.
	 */
	public static CustomConfirmDialog newInstance(Context context, int dialogId, int message, int okTitle, int cancleTitle) {
		CustomConfirmDialog f = new CustomConfirmDialog();
		Resources resource = context.getResources();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(dialogMessageKey, resource.getString(message));
		args.putString(okTitleKey, resource.getString(okTitle));
		args.putString(cancelTitleKey, resource.getString(cancleTitle));
		f.setArguments(args);
		return f;
	}

	/**
	 * Prefers a target fragment implementing CustomConfirmCallback and falls back to the activity.
	 * Returns null when neither qualifies.
	 */
	final CustomConfirmCallback getListener() {
		CustomConfirmCallback listener = null;

		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null && (targetFragment instanceof CustomConfirmCallback)) {
			listener = (CustomConfirmCallback) targetFragment;
		} else if (getActivity() instanceof CustomConfirmCallback) {
			listener = (CustomConfirmCallback) getActivity();
		}

		return listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The id is read once and captured by each listener, so the callback learns which dialog
		// was answered.
		final int dialogId = args.getInt(dialogIdKey);
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_confirm_dialog, null);
		TextView messageView = (TextView) layout.findViewById(R.id.confirm_message);
		messageView.setText(args.getString(dialogMessageKey));
		Button ok = (Button) layout.findViewById(R.id.btn_confirm);
		ok.setText(args.getString(okTitleKey));
		ok.setOnClickListener(new CustomConfirmPositiveListener(this, dialogId));
		Button cancle = (Button) layout.findViewById(R.id.btn_cancle);
		cancle.setText(args.getString(cancelTitleKey));
		cancle.setOnClickListener(new CustomConfirmNegativeListener(this, dialogId));
		Button natrual = (Button) layout.findViewById(R.id.btn_natrual);
		// setText gets "" instead of null when no neutral label was stored.
		natrual.setText(args.getString(naturalKey) == null ? "" : args.getString(naturalKey));
		// Only the six-argument factory stores a neutral label. With null or "" the button is GONE
		// and gets no listener, which leaves exactly two buttons.
		if (args.getString(naturalKey) == null || args.getString(naturalKey).equals("")) {
			natrual.setVisibility(View.GONE);
		} else {
			natrual.setVisibility(View.VISIBLE);
			natrual.setOnClickListener(new CustomConfirmNeutralListener(this, dialogId));
		}
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		// Taps outside are ignored, so the user has to choose a button or use the back key.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}

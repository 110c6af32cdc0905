/*
 * Builds the nickname dialog from a custom layout and sends its two buttons and its cancellation
 * to a NicknameDialogListener. The starting nickname travels in the arguments bundle, while the
 * listener is only a plain field set by newInstance.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.renrira.smail.R;

/**
 * Asks for the nickname shown as the sender. Confirming hands the input and its error text to the
 * listener, which decides whether the dialog closes; cancelling or going back counts as
 * dismissing. The listener is not kept across recreation.
 */
public class NicknameFragmentDialog extends DialogFragment implements View.OnClickListener {
	private static final String ARG_NICKNAME = "nickname";
	private NicknameDialogListener listener;
	private EditText nicknameInput;
	private TextView errorView;

	public static NicknameFragmentDialog newInstance(String nickname, NicknameDialogListener listener) {
		NicknameFragmentDialog fragment = new NicknameFragmentDialog();
		Bundle args = new Bundle();
		args.putString(ARG_NICKNAME, nickname);
		fragment.setArguments(args);
		// Kept on the instance, not in the arguments. An instance the system rebuilds has no
		// listener, so its buttons then only dismiss.
		fragment.listener = listener;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.nickname_dialog, null);
		nicknameInput = (EditText) layout.findViewById(R.id.et_nickname);
		nicknameInput.setText(getArguments().getString(ARG_NICKNAME));
		errorView = (TextView) layout.findViewById(R.id.tv_tips);
		// The error line starts hidden. The listener gets this view so it can show its own message
		// there.
		errorView.setVisibility(View.GONE);
		layout.findViewById(R.id.finish).setOnClickListener(this);
		layout.findViewById(R.id.cancle).setOnClickListener(this);
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		// A touch outside does not close the dialog, but the back key still cancels it and so
		// reaches onCancel.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (listener == null) {
			dismiss();
		} else if (v.getId() == R.id.finish) {
			// The button itself does not dismiss. The listener gets this fragment so it can
			// dismiss it once the input is accepted.
			listener.onNicknameInput(nicknameInput, errorView, this);
		} else {
			listener.onNicknameDismissed(this);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.onNicknameDismissed(this);
		}
	}
}

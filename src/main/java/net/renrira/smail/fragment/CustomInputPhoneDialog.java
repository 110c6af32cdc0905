/*
 * Asks for a phone number in a dialog that has a title and one confirm button and is tagged with
 * an integer id. Two factories store the id and the title in fragment arguments, taking the title
 * either as a string or as a resource id resolved through a Context. onCreateDialog builds the
 * view and hands the confirm listener the id and the text field itself. getListener finds the
 * callback in the target fragment or the activity.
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
import android.widget.EditText;
import android.widget.TextView;

import net.renrira.smail.R;

public class CustomInputPhoneDialog extends DialogFragment {

	private static final String dialogIdKey = "ipdialogId";
	private static final String titleKey = "ipdialogTitle";

	public static CustomInputPhoneDialog newInstance(int dialogId, String title) {
		CustomInputPhoneDialog f = new CustomInputPhoneDialog();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(titleKey, title);
		f.setArguments(args);
		return f;
	}

	public static CustomInputPhoneDialog newInstance(Context context, int dialogId, int title) {
		CustomInputPhoneDialog f = new CustomInputPhoneDialog();
		Resources resource = context.getResources();
		Bundle args = new Bundle();
		args.putInt(dialogIdKey, dialogId);
		args.putString(titleKey, resource.getString(title));
		f.setArguments(args);
		return f;
	}

	/**
	 * Returns null when neither the target fragment nor the activity implements
	 * CustomInputPhoneCallback.
	 */
	final CustomInputPhoneCallback getListener() {
		CustomInputPhoneCallback listener = null;

		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null && (targetFragment instanceof CustomInputPhoneCallback)) {
			listener = (CustomInputPhoneCallback) targetFragment;
		} else if (getActivity() instanceof CustomInputPhoneCallback) {
			listener = (CustomInputPhoneCallback) getActivity();
		}

		return listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int dialogId = args.getInt(dialogIdKey);
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.custom_inputphone_dialog, null);
		TextView title = (TextView) layout.findViewById(R.id.tv_title);
		title.setText(args.getString(titleKey));
		EditText phoneNumber = (EditText) layout.findViewById(R.id.et_phonenumber);
		Button ok = (Button) layout.findViewById(R.id.btn_confirm);
		// The listener gets the EditText rather than its text, so it can read whatever is typed at
		// the moment confirm is pressed.
		ok.setOnClickListener(new CustomInputPhoneClickListener(this, dialogId, phoneNumber));
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		// Touching outside dismisses the dialog without going through the confirm listener.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

}

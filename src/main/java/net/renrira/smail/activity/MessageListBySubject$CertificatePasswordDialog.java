/*
 * Dialog that asks for a certificate password twice and, when both entries agree, hands the email,
 * that password and the validate code to the hosting MessageListBySubject through
 * startTaskFragment. The email and validate code travel in the fragment arguments from newInstance
 * to onCreate, so they survive recreation of the dialog. The edit fields and the finish button
 * exist only after onCreateView has run, and onClick relies on them.
 */
package net.renrira.smail.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import net.renrira.smail.R;
import net.renrira.smail.view.ToastHelper;

public class MessageListBySubject$CertificatePasswordDialog   extends DialogFragment
	implements View.OnClickListener {

	public static final String dialogTag = "CertificatePasswordDialog";
	private static final String emailArgKey =
			"CertificatePasswordDialog.Email";
	private static final String validateCodeArgKey =
			"CertificatePasswordDialog.ValidateCode";


	public static MessageListBySubject$CertificatePasswordDialog newInstance(String email, String validateCode) {
		MessageListBySubject$CertificatePasswordDialog dialog =
			new MessageListBySubject$CertificatePasswordDialog();
		// Bundle(2) is sized for the two arguments, and onCreate reads them back with the same
		// keys.
		Bundle args = new Bundle(2);
		args.putString(emailArgKey, email) ;
		args.putString(validateCodeArgKey, validateCode);
		dialog.setArguments(args);
		return dialog;
	}

	EditText passwordEdit;
	EditText rePasswordEdit;
	Button finishButton;

	/**
	 * Returns true only when both fields are non-empty and hold the same text: "abc" and "abc"
	 * pass, while "abc" with "abd", or two empty fields, fail.
	 */
	boolean passwordsMatch() {
		return (passwordEdit.getText() != null &&
				passwordEdit.getText().length() != 0 &&
				rePasswordEdit.getText() != null &&
				rePasswordEdit.getText().length() != 0 &&
				passwordEdit.getText().toString()
						.equals(rePasswordEdit.getText().toString()));
	}

	String email;
	String validateCode;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		email = args.getString(emailArgKey);
		validateCode = args.getString(validateCodeArgKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.set_certificate_password);
		View view = inflater.inflate(R.layout.secmail_fetch_certificate_dialog, container, false);
		passwordEdit = (EditText) view.findViewById(R.id.password);
		rePasswordEdit = (EditText) view.findViewById(R.id.re_password);
		finishButton = (Button) view.findViewById(R.id.finish);
		finishButton.setOnClickListener(this);
		return view;
	}

	/**
	 * Clears the dismiss message of a retained dialog before its view is destroyed.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.finish:
			{
				if(passwordsMatch()) {
					// The cast assumes MessageListBySubject hosts the dialog; any other activity
					// raises ClassCastException here.
					MessageListBySubject messageListBySubject = (MessageListBySubject) getActivity();
					messageListBySubject.startTaskFragment(email, passwordEdit.getText().toString(), validateCode);
					this.getDialog().dismiss();
				} else {
					// A mismatch or empty input keeps the dialog open and only shows a long toast
					// with a fixed message.
					ToastHelper.getInstance(getActivity()).showLongToast("密码不能为空且两次密码必须相同");
				}
				break;

			}
		}
	}


}

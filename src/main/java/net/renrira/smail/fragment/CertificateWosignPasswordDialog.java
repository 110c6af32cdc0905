/*
 * Asks for a password twice and hands it to the host activity, together with the account id, email
 * and validate code given at creation. newInstance packs those three values into fragment
 * arguments so they survive recreation. onCreate unpacks them into fields before onCreateDialog
 * builds the view. On finish both entries must be non-empty and equal; then the host's
 * IbcResultListener receives them and the dialog closes. Otherwise a short toast asks for
 * non-empty, matching passwords.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.renrira.smail.R;
import net.renrira.smail.view.ToastHelper;

public class CertificateWosignPasswordDialog extends DialogFragment implements View.OnClickListener {
	private static final String idKey = "CertificatePasswordDialog.Id";

	private static final String emailKey = "CertificatePasswordDialog.Email";

	private static final String validateCodeKey = "CertificatePasswordDialog.ValidateCode";

	EditText passwordField;

	EditText rePasswordField;

	Button finishButton;

	int accountId;

	String email;

	String validateCode;

	public static CertificateWosignPasswordDialog newInstance(int accountId, String email, String validateCode) {
		CertificateWosignPasswordDialog f = new CertificateWosignPasswordDialog();
		Bundle args = new Bundle(2);
		args.putInt(idKey, accountId);
		args.putString(emailKey, email);
		args.putString(validateCodeKey, validateCode);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		accountId = args.getInt(idKey);
		email = args.getString(emailKey);
		validateCode = args.getString(validateCodeKey);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fetch_wosign_certificat, null, false);
		passwordField = (EditText) layout.findViewById(R.id.password);
		rePasswordField = (EditText) layout.findViewById(R.id.re_password);
		finishButton = (Button) layout.findViewById(R.id.finish);

		finishButton.setOnClickListener(this);

		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(layout).create();
		// Touching outside closes the dialog without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onDestroyView() {
		Dialog d = getDialog();
		// A retained dialog clears its dismiss message before its view is destroyed.
		if ((d != null) && getRetainInstance()) {
			d.setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.finish:
			// The host activity must implement IbcResultListener or the cast throws. On a mismatch
			// the dialog stays open so the user can correct the input.
			if (passwordsMatch()) {
				((IbcResultListener) getActivity()).onIbcResult(accountId, email, passwordField.getText().toString(),
						validateCode);
				getDialog().dismiss();
			} else {
				ToastHelper.getInstance(getActivity()).showShortToast("密码不能为空且两次密码必须相同");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Compares the raw text without trimming, so "abc" and "abc " count as different. An empty
	 * first field fails before any comparison is made.
	 */
	boolean passwordsMatch() {
		return passwordField.getText() != null && passwordField.getText().length() != 0
				&& rePasswordField.getText() != null && rePasswordField.getText().length() != 0
				&& passwordField.getText().toString().equals(rePasswordField.getText().toString());
	}

}

/*
 * Collects the old password and a new one entered twice for a given user id, checks them, and
 * passes them to the host activity's IbcPasswdSubmitListener. The user id comes from the arguments
 * and is only displayed. Each click first hides the soft keyboard. Cancel just dismisses; finish
 * validates and, only when every check passes, dismisses and submits.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.renrira.smail.R;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.view.ToastHelper;

public class ChangeIbcPasswordDialog extends DialogFragment implements View.OnClickListener {

	private static final String userIdKey = "userId";
	private TextView userIdView;
	private EditText oldPasswordField, newPasswordField, repeatPasswordField;
	private Button cancelButton, finishButton;;
	private String userId;
	/**
	 * Bounds are inclusive: after trimming, 6 to 14 characters pass, so 5 or 15 characters are
	 * rejected.
	 */
	private final static int minLength = 6;
	private final static int maxLength = 14;

	public static ChangeIbcPasswordDialog newInstance(String userId) {
		ChangeIbcPasswordDialog r = new ChangeIbcPasswordDialog();
		Bundle args = new Bundle();
		args.putString(userIdKey, userId);
		r.setArguments(args);
		return r;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		userId = args.getString(userIdKey);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.change_ibc_password_dialog, container, false);
		getDialog().setTitle(R.string.ibc_change_password);
		// Touching outside does not close the dialog, so typed input is kept.
		getDialog().setCanceledOnTouchOutside(false);
		userIdView = (TextView) layout.findViewById(R.id.ibc_userId);
		oldPasswordField = (EditText) layout.findViewById(R.id.ibc_old_password);
		newPasswordField = (EditText) layout.findViewById(R.id.ibc_new_password);
		repeatPasswordField = (EditText) layout.findViewById(R.id.ibc_new_password_repeat);

		cancelButton = (Button) layout.findViewById(R.id.cancle);
		finishButton = (Button) layout.findViewById(R.id.finish);
		userIdView.setText(userId);
		cancelButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		return layout;
	}

	@Override
	public void onClick(View v) {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(oldPasswordField.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.cancle:
			dismiss();
			break;
		case R.id.finish:
			Activity activity = getActivity();
			// The fragment may already be detached when the click arrives, and both the toasts and
			// the listener cast below need the activity.
			if (activity == null) {
				return;
			}
			// All three inputs are trimmed, so leading or trailing spaces are neither counted in
			// the length nor passed on.
			String oldPassword = oldPasswordField.getText().toString().trim();
			String newPassword = newPasswordField.getText().toString().trim();
			String newPasswordRepeat = repeatPasswordField.getText().toString().trim();
			if (StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword) || StringUtils.isEmpty(newPasswordRepeat)) {
				ToastHelper.getInstance(activity).showShortToastResId(R.string.password_empty_error);
				return;
			}
			// oldLength holds the new password's length and newLength the repeated entry's. The
			// old password is checked only for emptiness.
			final int oldLength = newPassword.length();
			final int newLength = newPasswordRepeat.length();
			if (oldLength < minLength || oldLength > maxLength) {
				ToastHelper.getInstance(activity).showShortToastResId(R.string.ibc_password_strict);
				return;
			}
			if (newLength < minLength || newLength > maxLength) {
				ToastHelper.getInstance(activity).showShortToastResId(R.string.ibc_password_strict);
				return;
			}
			// Checks run in the order empty, length, match. A 4-character pair that also differs
			// therefore reports the length error.
			if (!newPassword.equals(newPasswordRepeat)) {
				ToastHelper.getInstance(activity).showShortToastResId(R.string.ibc_password_repeat_error);
				return;
			}
			// Dismisses before submitting. The activity must implement IbcPasswdSubmitListener,
			// and it receives the repeated entry, which at this point equals the new password.
			dismiss();
			((IbcPasswdSubmitListener) activity).onSubmit(userId, oldPassword, newPasswordRepeat);
			break;
		default:
			break;
		}
	}
}

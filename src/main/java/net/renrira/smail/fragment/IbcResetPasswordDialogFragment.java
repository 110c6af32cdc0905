/*
 * Lets the user choose a new iBC password for one account, identified by its uuid, using an email
 * code and a status passed in the arguments. Status MODE_DIRECT hides the mobile code row and
 * submits after the password checks alone. Status 8 also needs a mobile verification code, which
 * the send-code button requests after the same checks. Submitting hands the work to a retained
 * IbcResetPasswrodTaskFragment, found or added under a fixed tag with this dialog as its target,
 * and the outcome comes back through onResetResult. The task's target is cleared in onDestroy so
 * results no longer reach a destroyed dialog.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.helper.PasswordRules;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.view.ToastHelper;

public class IbcResetPasswordDialogFragment extends DialogFragment implements View.OnClickListener, ResetPasswordCallback {

	private static final String ARG_ACCOUNT_UUID = "account_uuid";
	private static final String ARG_EMAIL_CODE = "email_code";
	private static final String ARG_STATUS = "status";
	private static final String RESET_TASK_FRAGMENT_TAG = "tag_ibc_reset_password_task_fragment";
	private static final String RESET_OK_DIALOG_TAG = "tag_dialog_reset_ok";
	private static final int MIN_PASSWORD_LENGTH = 6;
	private static final int MAX_PASSWORD_LENGTH = 16;
	/**
	 * Status value for a reset that needs no mobile code; the only other status handled on submit
	 * is 8.
	 */
	private static final int MODE_DIRECT = 1;         
	private TextView userIdView;
	private EditText passwordInput;
	private EditText rePasswordInput;
	private EditText mobileCodeInput;
	private TableRow mobileCodeRow;
	private Button finishButton;
	private Button cancelButton;
	Button sendCodeButton;

	private Account account;
	private String emailCode;
	private int status;
	String resultText;
	private String mobileCode;
	private String newPassword;
	private IbcResetPasswrodTaskFragment resetTask;

	public static IbcResetPasswordDialogFragment newInstance(String accountUuid, String emailCode, int status) {
		IbcResetPasswordDialogFragment fragment = new IbcResetPasswordDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ACCOUNT_UUID, accountUuid);
		args.putString(ARG_EMAIL_CODE, emailCode);
		args.putInt(ARG_STATUS, status);
		fragment.setArguments(args);
		return fragment;
	}

	private void sendVerificationCode() {
		String password = passwordInput.getText().toString().trim();
		String rePassword = rePasswordInput.getText().toString().trim();

		if (validatePassword(password, rePassword)) {
			// The button is disabled before the task starts, so repeated taps cannot start several
			// sends; the account's email is the only task parameter.
			sendCodeButton.setEnabled(false);
			sendCodeButton.setBackgroundResource(R.drawable.send_code_selected);
			new SendResetCodeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					account.getEmail());
		}
	}

	/**
	 * Checks run in order, and only the first failure shows a toast. They test a length of 6 to
	 * 16, that both entries are equal, that the password differs from the username decoded from
	 * the store URI, and finally PasswordRules.passwordPattern, which runs only if the earlier
	 * checks passed. For example, "abc" has length 3 and fails at the first check with
	 * ibc_password_strict. Callers trim the inputs, so surrounding spaces are never counted.
	 */
	private boolean validatePassword(String password, String rePassword) {
		boolean success = true;
		int length = password.length();
		Activity context = getActivity();
        AccountInfo info = AccountInfoReader.decodeStoreUri(account.getStoreUri());
		if (length < MIN_PASSWORD_LENGTH || length > MAX_PASSWORD_LENGTH) {
			// Toasts are skipped when the fragment is detached, but the returned value still
			// reports the failure.
			if (context != null) {
				ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_strict);
			}
			success = false;
		} else if (!password.equals(rePassword)) {
			if (context != null) {
				ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_repeat_error);
			}
			success = false;
		}  else if (password.equals(info.username)) {
		    if (context != null) {
	            ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_equal_to_account_error);
	        }
		    success = false;
		}
		if (success && !PasswordRules.passwordPattern.matcher(password).matches()) {
			if (context != null) {
				ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_format_error);
			}
			success = false;
		}
		
		return success;
	}

	private void submitReset() {
		String password = passwordInput.getText().toString().trim();
		String rePassword = rePasswordInput.getText().toString().trim();
		String mobileCode = mobileCodeInput.getText().toString().trim();

		if (validatePassword(password, rePassword)) {
			newPassword = password;
			// Statuses other than MODE_DIRECT and 8 fall to the default branch, so nothing is
			// submitted for them even after the password passes.
			switch(status) {
			case MODE_DIRECT:
				startResetTask();
				break;
			case 8: // mobile verification code required
				if (StringUtils.isEmpty(mobileCode)) {
					ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.code_need);
				} else {
					// Stored in the field because startResetTask reads mobileCode from there, not
					// from the input.
					this.mobileCode = mobileCode;
					startResetTask();
				}
				break;
			default:
				break;
			}
		}
	}

	private void startResetTask() {
		FragmentManager fm = getFragmentManager();
		resetTask = (IbcResetPasswrodTaskFragment) fm
				.findFragmentByTag(RESET_TASK_FRAGMENT_TAG);
		// A new task fragment starts its own task in onCreate from these arguments once the
		// transaction commits. An existing one, kept across recreation, is retargeted and asked to
		// start again, which it ignores while its previous task is still running.
		if (resetTask == null) {
			resetTask = (IbcResetPasswrodTaskFragment) new IbcResetPasswrodTaskFragment();
			Bundle args = new Bundle();
			args.putString("account_uuid", this.account.getUuid());
			args.putString("new_password", newPassword);
			args.putString("email_code", emailCode);
			args.putString("mobile_code", mobileCode);
			args.putInt("status", status);
			resetTask.setArguments(args);
			// Request code 2 with this dialog as target lets the task fragment deliver results
			// through ResetPasswordCallback.
			resetTask.setTargetFragment(this, 2);

			fm.beginTransaction()
					.add(resetTask, RESET_TASK_FRAGMENT_TAG).commit();
		} else {
			resetTask.setTargetFragment(this, 2);
			resetTask.startTask(this.account.getEmail(), newPassword,
					emailCode, mobileCode, status);
		}
	}
	
	@Override
    public void onResetResult(int resultCode, String resultText) {
        switch (resultCode) {
        // Result code 1 is success: this dialog closes and a confirmation dialog replaces it. Any
        // other code shows resultText as a toast.
        case 1: {
            dismiss();
            String title = getResources().getString(R.string.ibc_reset_success_title);
            String message = getResources().getString(R.string.ibc_reset_success_detail);
            String confirmBtn = getResources().getString(R.string.confirm);
            CustomAlertDialog okDialog = CustomAlertDialog.newInstance(1, title, message, confirmBtn);
            okDialog.show(getFragmentManager(), RESET_OK_DIALOG_TAG);
            break;
        }
        default:
            ToastHelper.getInstance(getActivity()).showShortToast(resultText);
            break;
        }
    }

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.finish:
			submitReset();
			break;
		case R.id.cancle:
			dismiss();
			break;
		case R.id.send_code:
			sendVerificationCode();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		Context context = getActivity();
		account = AccountManager.getInstance(context).getAccount(args.getString(ARG_ACCOUNT_UUID));
		emailCode = args.getString(ARG_EMAIL_CODE);
		status = args.getInt(ARG_STATUS);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_ibc_reset_password, null,false);
		userIdView = (TextView) view.findViewById(R.id.ibc_userId);
	    passwordInput = (EditText) view.findViewById(R.id.ibc_password);
	    rePasswordInput = (EditText) view.findViewById(R.id.ibc_re_password);
		mobileCodeInput = (EditText) view.findViewById(R.id.ibc_reset_mobile_code);
		mobileCodeRow = (TableRow) view.findViewById(R.id.mobile_code_container);
		finishButton = (Button) view.findViewById(R.id.finish);
		cancelButton = (Button) view.findViewById(R.id.cancle);
		sendCodeButton = (Button) view.findViewById(R.id.send_code);

		userIdView.setText(account.getEmail());
		if (status == MODE_DIRECT) {
		    mobileCodeRow.setVisibility(View.GONE);
		}
		finishButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		
		Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (resetTask != null) {
            // The retained task fragment outlives this dialog, so clearing its target makes
            // getCallbackTarget fall back to the activity.
            resetTask.setTargetFragment(null, -1);
        }
    }
}

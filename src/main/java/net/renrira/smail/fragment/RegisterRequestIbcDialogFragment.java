/*
 * Collects and confirms a new password for registering one account, identified by its uuid, with
 * the iBC server. onCreate loads the account and takes its email as the user id. It also makes
 * sure the account has a registration guid, creating and saving a random one the first time so
 * later registrations reuse it. onCreateDialog adjusts the inflated layout for registration. On
 * submit the password is checked; if it passes, the dialog closes and the host activity receives
 * the user id, password and guid through IbcCredentialsCallback.onLoginWithCode.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.helper.PasswordRules;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.view.ToastHelper;

public class RegisterRequestIbcDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String ARG_ACCOUNT_UUID = "account_uuid";
    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 16;
    private TextView userIdView;
    private EditText passwordInput;
    private EditText rePasswordInput;
    private Button submitButton;
    private Button cancelButton;
    
    private TextView messageView;
    private View rePasswordContainer;
    private String userId;
    private String deviceGuid;
    private Account account;
    public static RegisterRequestIbcDialogFragment newInstance(String accountUuid) {
        RegisterRequestIbcDialogFragment fragment = new RegisterRequestIbcDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT_UUID, accountUuid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Checks stop at the first failure, and each failure shows one toast. They test a length of 6
     * to 16 after trimming, that both entries are equal, that the password differs from the
     * username decoded from the account's store URI, and finally PasswordRules.passwordPattern.
     * For example, with username "mail01", entering "mail01" twice passes the length and match
     * checks and fails with ibc_password_equal_to_account_error, and the pattern is never tested.
     */
    private boolean validateInput() {
        boolean success = true;
        String password = passwordInput.getText().toString().trim();
        String rePassword = rePasswordInput.getText().toString().trim();
        int length = password.length();
        Activity context = getActivity();
        AccountInfo info = AccountInfoReader.decodeStoreUri(account.getStoreUri());
        if (length < RegisterRequestIbcDialogFragment.MIN_PASSWORD_LENGTH || length > RegisterRequestIbcDialogFragment.MAX_PASSWORD_LENGTH) {
            if (context != null) {
                ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_strict);
            }
            success = false;
        } else if (!password.equals(rePassword)) {
            if (context != null) {
                ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_repeat_error);
            }
            success = false;
        } else if (password.equals(info.username)) {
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
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancle:
            dismiss();
            break;
        case R.id.finish:
            if (validateInput()) {
                this.dismiss();
                // The host activity must implement IbcCredentialsCallback or this cast throws; a
                // null activity skips the callback after the dialog has closed.
                IbcCredentialsCallback callback = (IbcCredentialsCallback) this.getActivity();
                if (callback != null) {
                    // Trimmed the same way as in validateInput, so the value passed on is the one
                    // that was validated.
                    String password = this.passwordInput.getText().toString().trim();
                    callback.onLoginWithCode(this.userId, password, this.deviceGuid);
                }
            }
            break;
        default:
            break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Context context = getActivity();
        account = AccountManager.getInstance(context).getAccount(args.getString(ARG_ACCOUNT_UUID));

        userId = account.getEmail();

        // A stored guid is reused as is; only an empty one is replaced.
        deviceGuid = account.getIbcRegGuid();
        if (StringUtils.isEmpty(deviceGuid)) {
            deviceGuid = UUID.randomUUID().toString();
            // Saved at once, so the generated guid persists even if the user cancels the dialog.
            account.setIbcRegGuid(deviceGuid);
            account.save(AccountManager.getInstance(context));
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_login_ibc_server, null, false);
        messageView = (TextView) view.findViewById(R.id.message_content);
        messageView.setText(R.string.ibc_register_title);
        userIdView = (TextView) view.findViewById(R.id.ibc_userId);
        passwordInput = (EditText) view.findViewById(R.id.ibc_password);
        rePasswordInput = (EditText) view.findViewById(R.id.ibc_re_password);;
        rePasswordContainer = view.findViewById(R.id.re_password_container);;
        submitButton = (Button) view.findViewById(R.id.finish);
        cancelButton = (Button) view.findViewById(R.id.cancle);
        ((LinearLayout) view.findViewById(R.id.register_info_container)).setVisibility(View.GONE);
        rePasswordContainer.setVisibility(View.VISIBLE);
        view.findViewById(R.id.forget_passwd_container).setVisibility(View.GONE);

        userIdView.setText(userId);
        submitButton.setText(getString(R.string.ibc_register_btn));
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                .create();
        // Touching outside closes the dialog without sending anything to the activity.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}

/*
 * Dialog that gathers a phone number, the IBC password and a verification code to turn on
 * two-factor sign-in for one account. The send-code button checks the phone and password and runs
 * SendTwoFactorCodeTask. The finish button checks all three and hands them to the host activity
 * through IbcInfoCallback. The forget button drives a separate IbcForgetPwdTaskFragment; its
 * result comes back through onForgetPwdResult and, on success, opens
 * IbcResetPasswordDialogFragment. Showing that reset dialog waits while the fragment's state is
 * saved and is replayed in onResume.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import java.util.regex.Pattern;

import net.renrira.smail.AccountManager;
import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.view.ToastHelper;

/**
 * dialog
 * 继续是电话号码，密码，验证码，输入完毕后，通知开启
 */
public class StartTwoFactorDialogFrament extends DialogFragment implements View.OnClickListener,
        ForgetPwdResultListener {
    private static final String KEY_ACCOUNT_UUID = "account_uuid";
    private static final String KEY_IBC_PASSWD = "ibc_passwd";//可能为null

    private static final String TAG_FORGET_PWD_TASK = "tag_forget_pwd_task_fragment";
    private static final String TAG_RESET_PWD_DIALOG = "tag_reset_pwd_dialog_fragment";

    /**
     * Package-private, like sendCodeButton and mobile, so other classes in this package can reach
     * them directly.
     */
    EditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;

    private Button finishButton;
    private Button cancelButton;
    Button sendCodeButton;
    private TableRow passwordRow;
    private Button forgetButton;

    private Account account;
    private String ibcPassword;
    String mobile;

    /**
     * Kept so onDestroy can clear the task fragment's target.
     */
    private IbcForgetPwdTaskFragment f_ibc_pwd;
    /**
     * True between onSaveInstanceState and the next onResume. While it is set, the reset dialog is
     * not shown and its tag is kept in tagResetPwd instead.
     */
    private boolean stateSaved = false;
    /**
     * Token from a successful forget-password result, passed to the reset dialog.
     */
    private String resetToken;
    private String tagResetPwd;

    /**
     * Only the account uuid goes into the arguments, so onCreate looks the Account up again after
     * a restore. A null or empty ibcPassword makes the dialog ask for the password.
     */
    public static StartTwoFactorDialogFrament newInstance(String accountUuid, String ibcPassword) {
        StartTwoFactorDialogFrament dialog = new StartTwoFactorDialogFrament();
        Bundle args = new Bundle();
        args.putString(KEY_ACCOUNT_UUID, accountUuid);
        args.putString(KEY_IBC_PASSWD, ibcPassword);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String accountUuid = args.getString(KEY_ACCOUNT_UUID);
        account = AccountManager.getInstance(getActivity()).getAccount(accountUuid);
        ibcPassword = args.getString(KEY_IBC_PASSWD);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_start_two_factor, null);
        phoneEdit = (EditText) view.findViewById(R.id.phone);
        passwordRow = (TableRow) view.findViewById(R.id.tableRow2);
        passwordEdit = (EditText) view.findViewById(R.id.ibc_password);
        codeEdit = (EditText) view.findViewById(R.id.verification_code);
        sendCodeButton = (Button) view.findViewById(R.id.send_code);
        finishButton = (Button) view.findViewById(R.id.finish);
        cancelButton = (Button) view.findViewById(R.id.cancle);
        forgetButton = (Button) view.findViewById(R.id.txv_forget);

        // A supplied IBC password hides the password row, and both send and finish then use the
        // supplied value instead of the field.
        if (!TextUtils.isEmpty(ibcPassword)) {
            passwordRow.setVisibility(View.GONE);
        }

        sendCodeButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        forgetButton.setOnClickListener(this);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void sendVerificationCode() {
        String mobile = phoneEdit.getText().toString().trim();
        String password = TextUtils.isEmpty(ibcPassword) ?
                passwordEdit.getText().toString().trim() : ibcPassword;
        // Checks run in order and only the first failure is toasted: empty phone, then not exactly
        // 11 digits, then empty password. The pattern must match the whole string, so
        // "12345678901" passes while "1234567890a" and "1234567890" fail.
        if (TextUtils.isEmpty(mobile)) {
            ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.mobile_need);
        } else if (!(Pattern.compile("[0-9]*").matcher(mobile).matches())
                || mobile.length() != 11) {
            ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.mobile_error);
        } else if (TextUtils.isEmpty(password)) {
            ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_need);
        } else {
            // The phone field and send button are locked before the task starts, so repeated taps
            // cannot queue another request. The task gets the account email, the password and the
            // phone, in that order.
            phoneEdit.setEnabled(false);
            sendCodeButton.setEnabled(false);
            sendCodeButton.setBackgroundResource(R.drawable.send_code_selected);
            new SendTwoFactorCodeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    account.getEmail(), password, mobile);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.finish:
                String mobile = phoneEdit.getText().toString().trim();

                String ibc_password = TextUtils.isEmpty(ibcPassword)
                        ? passwordEdit.getText().toString().trim() : ibcPassword;
                String code = codeEdit.getText().toString().trim();

                // Same checks as sendVerificationCode, plus a required code. When all pass,
                // nothing happens unless the host activity implements IbcInfoCallback.
                if (TextUtils.isEmpty(mobile)) {
                    ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.mobile_need);
                } else if (!(Pattern.compile("[0-9]*").matcher(mobile).matches())
                        || mobile.length() != 11) {
                    ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.mobile_error);
                } else if (TextUtils.isEmpty(ibc_password)) {
                    ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_need);
                } else if (TextUtils.isEmpty(code)) {
                    ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.code_need);
                } else {
                    if (getActivity() instanceof IbcInfoCallback) {
                        IbcInfoCallback callback = (IbcInfoCallback) getActivity();
                        callback.onIbcInfo(account.getEmail(), ibc_password,
                                mobile, code);
                    }
                }
                break;
            case R.id.cancle:
                dismiss();
                break;
            case R.id.send_code:
                sendVerificationCode();
                break;
            case R.id.txv_forget:
                startForgetPwdTask();
                break;
            default:
                break;
        }
    }

    private void startForgetPwdTask() {
        // Looks the task fragment up by tag first, so one already in the FragmentManager is reused
        // instead of adding a duplicate. A new one is only added, with the account uuid and this
        // dialog as target. An existing one is re-targeted and then told to start again
        // explicitly.
        FragmentManager fm = getFragmentManager();
        f_ibc_pwd = (IbcForgetPwdTaskFragment) fm.findFragmentByTag(TAG_FORGET_PWD_TASK);
        if (f_ibc_pwd == null) {
            f_ibc_pwd = new IbcForgetPwdTaskFragment();
            Bundle args = new Bundle();
            args.putString(KEY_ACCOUNT_UUID, account.getUuid());
            f_ibc_pwd.setArguments(args);
            f_ibc_pwd.setTargetFragment(this, 1);
            fm.beginTransaction().add(f_ibc_pwd, TAG_FORGET_PWD_TASK).commit();
        } else {
            f_ibc_pwd.setTargetFragment(this, 1);
            f_ibc_pwd.startForgetPwdTask();
        }
    }

    @Override
    public void onForgetPwdResult(int resultCode, String token, String message) {
        // Result code 1 means success and carries the reset token. Any other code shows the
        // message, or a fixed fallback text when the message is null.
        switch (resultCode) {
            case 1:
                resetToken = token;
                showResetPasswordDialog(TAG_RESET_PWD_DIALOG);
                break;
            default:
                ToastHelper.getInstance(getActivity()).showShortToast(message == null ? "未知错误" : message);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the task fragment's target so it no longer points at this destroyed dialog.
        if (f_ibc_pwd != null) {
            f_ibc_pwd.setTargetFragment(null, -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mark this dialog fragment as "resumed", i.e. any new
        // "result" from the AsyncTask will launch the dialog immediately
        // because the activity is now in the foreground.
        stateSaved = false;

        // Replays a reset dialog that was requested while state was saved, then forgets the tag so
        // it is shown only once.
        if (!StringUtils.isEmpty(tagResetPwd)) {
            showResetPasswordDialog(tagResetPwd);
            tagResetPwd = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume, showResetPasswordDialog only records the tag.
        stateSaved = true;
    }

    /**
     * Show dialog to acquire the new password.
     */
    private void showResetPasswordDialog(String tag) {
        if (stateSaved) {
            // the Activity (and FragmentManager) is not in a valid state anymore.
            tagResetPwd = tag;
            return;
        }

        // Check if the dialog is already showing
        DialogFragment newFragment = (DialogFragment) getFragmentManager()
                .findFragmentByTag(TAG_RESET_PWD_DIALOG);
        // Skips creating a second reset dialog if one is already present. The lookup uses the
        // fixed tag while show uses the tag passed in; every caller here ends up passing that same
        // fixed tag.
        if (newFragment == null) { // it is not
            IbcResetPasswordDialogFragment f = IbcResetPasswordDialogFragment
                    .newInstance(account.getUuid(), resetToken, 1);
            f.show(getFragmentManager(), tag);
        }
    }
}

/*
 * Screen where an account logs in to or registers with the IBC server, driven by dialogs and task
 * fragments. The two buttons open a login or a registration dialog. Those dialogs call back into
 * onLogin, onLoginWithCode or onIbcInfo, which start or restart a task fragment found by a fixed
 * tag. The tasks report back through onLoginResult, onIbcRegisterResult and onTwoFactorResult.
 * Dismissing a progress dialog cancels its task, and dialogs requested after onSaveInstanceState
 * are held in pendingDialog and pendingExtra until onResume.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.fragment.CustomAlertCallback;
import net.renrira.smail.fragment.CustomAlertDialog;
import net.renrira.smail.fragment.IbcCredentialsCallback;
import net.renrira.smail.fragment.IbcInfoCallback;
import net.renrira.smail.fragment.IbcLoginCallback;
import net.renrira.smail.fragment.IbcLoginServerDialogFragment;
import net.renrira.smail.fragment.IbcLoginTaskFragment;
import net.renrira.smail.fragment.IbcRegisterCallback;
import net.renrira.smail.fragment.IbcRegisterTaskFragment;
import net.renrira.smail.fragment.LoginResultListener;
import net.renrira.smail.fragment.ProgressDialogFragment;
import net.renrira.smail.fragment.ProgressDialogListener;
import net.renrira.smail.fragment.RegisterRequestIbcDialogFragment;
import net.renrira.smail.fragment.StartTwoFactorDialogFrament;
import net.renrira.smail.fragment.StartTwoFactorTaskFragment;
import net.renrira.smail.fragment.TwoFactorResultListener;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.TextHelper;
import net.renrira.smail.view.ToastHelper;

public class AccountSetupApplyIbcActivity extends AccountSetupActivity implements View.OnClickListener,
               IbcLoginCallback, LoginResultListener, IbcRegisterCallback, ProgressDialogListener,
               IbcCredentialsCallback, IbcInfoCallback, TwoFactorResultListener, CustomAlertCallback {

    /**
     * Both success alerts are added under this tag.
     */
    public static final String FETCHING_OK_DIALOG_TAG = "FetchingOkDialog";
    /**
     * Alert type given to the success alerts; onAlertClick finishes the screen whatever the type.
     */
    public static final int TWO_FACTOR_RESULT = 3;

    /**
     * Set in onSaveInstanceState and cleared in onResume. While true, openDialog postpones
     * dialogs, since showing a fragment after the state is saved would throw
     * IllegalStateException.
     */
    private boolean stateSaved = false;
    /**
     * -1 means nothing is waiting; only one is kept, so a later postponed request replaces an
     * earlier one.
     */
    private int pendingDialog = -1;
    private String pendingExtra = null;

    private static final int DIALOG_LOGIN_SERVER = 1;
    private static final int DIALOG_REGISTER_REQUEST = 2;
    /**
     * These values also form the fragment tags, e.g. "dialog8" for the two-factor dialog.
     */
    private static final int DIALOG_TWO_FACTOR = 8;

    private Button loginButton;
    private Button registerButton;
    private TextView applyIntroView;
    private TextView registerInfoView;

    Account account;

    private IbcRegisterTaskFragment registerTask;
    private IbcLoginTaskFragment loginTask;
    private StartTwoFactorTaskFragment twoFactorTask;

    private void requestDialog(int dialogType) {
        openDialog(dialogType, null);
    }

    /**
     * With isFromProxy the activity starts in a new task and clears screens above an existing
     * instance. The animated path casts context to Activity, so outside lite mode context must be
     * an Activity.
     */
    public static void start(Context context, SetupData setupData, boolean isFromProxy) {

        Intent intent = new Intent(context, AccountSetupApplyIbcActivity.class);
        if (isFromProxy)  {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra("net.renrira.leidianmail.setupdata", setupData);

        if (Secmail.isLiteMode()) {
            context.startActivity(intent);
        } else {
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeCustomAnimation(context,
                            R.anim.slide_in_right, R.anim.slide_out_left);
            ActivityCompat.startActivity((Activity) context, intent,
                    options.toBundle());
        }
    }

    private void finishSetup() {
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            finish();
        } else {
            finish();
        }
    }

    private void closeDialog(int dialogType) {

        // Same tag scheme as openDialog; dismissAllowingStateLoss avoids throwing when the state
        // is already saved.
        String tag = "dialog" +  dialogType;
        DialogFragment fragment =
                (DialogFragment) getFragmentManager().findFragmentByTag(tag);

        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Does nothing if a dialog with this tag is already showing. extra is used only by the
     * two-factor dialog. A postponed dialog is replayed together with its extra.
     */
    private void openDialog(int dialogType, String extra) {

        String tag = "dialog" +  dialogType;
        // A dialog already under this tag means it is showing, so no second copy is stacked.
        DialogFragment fragment = (DialogFragment) getFragmentManager().findFragmentByTag(tag);

        if (fragment == null) {
            switch (dialogType) {
            case DIALOG_LOGIN_SERVER:
                fragment = IbcLoginServerDialogFragment.newInstance(account.getEmail(), false);
                break;

            case DIALOG_REGISTER_REQUEST:
                fragment = RegisterRequestIbcDialogFragment.newInstance(account.getUuid());
                break;

            case DIALOG_TWO_FACTOR:
                fragment = StartTwoFactorDialogFrament.newInstance(account.getUuid(), extra);
                break;
            }

            // While the state is saved the dialog is postponed until onResume
            if (fragment != null && !stateSaved) {
                fragment.setCancelable(false);
                fragment.show(getFragmentManager(), tag);
            } else if (stateSaved) {
                pendingDialog = dialogType;
                pendingExtra = extra;
            }
        }
    }

    @Override
    public void onLoginResult(int resultCode, String result) {

        // The progress indicator is dismissed first for every result code.
        NetworkHelper.dismissProgress(this);
        switch (resultCode) {
            // Code 1 sets RESULT_OK and clears the account's IBC-login-required flag before the
            // screen closes.
            case 1:
                ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_download_success);

                setResult(RESULT_OK);

                if (account != null) {
                    account.setIbcLoginRequired(false);
                }
                finishSetup();
                break;

            // Code 22 reopens the login dialog for another try; code 33 only shows a message; any
            // other code shows the returned text as is.
            case 22:
                ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_password_error);
                requestDialog(DIALOG_LOGIN_SERVER);
                break;

            case 33:
                ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_user_not_validate);
                break;

            default:
                ToastHelper.getInstance(this).showShortToast(result);
                break;
        }
    }

    @Override
    public void onError(String error) {
        // Any error opens the registration request dialog.
        requestDialog(DIALOG_REGISTER_REQUEST);
    }

    @Override
    public void onLogin(String user, String password) {

        FragmentManager fm = getFragmentManager();
        // An existing task fragment under this tag is reused via startLogin. Otherwise a new one
        // gets the credentials as arguments, so only one login task exists at a time.
        loginTask = (IbcLoginTaskFragment) fm.findFragmentByTag("ibc_task_fragment");
        if (loginTask == null) {
            loginTask = new IbcLoginTaskFragment();
            Bundle args = new Bundle();
            args.putString("userId", user);
            args.putString("password", password);
            loginTask.setArguments(args);
            fm.beginTransaction().add(loginTask, "ibc_task_fragment").commit();
        } else {
            loginTask.startLogin(user, password);
        }
    }

    @Override
    public void onLoginWithCode(String user, String password, String code) {

        FragmentManager fm = getFragmentManager();
        registerTask = (IbcRegisterTaskFragment) fm.findFragmentByTag("ibc_register_fragment");
        if (registerTask == null) {
            registerTask = new IbcRegisterTaskFragment();
            Bundle args = new Bundle();
            args.putString("userId", user);
            args.putString("password", password);
            // The code is passed under the key guid.
            args.putString("guid", code);
            registerTask.setArguments(args);
            fm.beginTransaction().add(registerTask, "ibc_register_fragment").commit();
        } else {
            registerTask.startRegister(user, password, code);
        }
    }

    @Override
    public void onIbcInfo(String user, String password, String phone, String code) {

        FragmentManager fm = getFragmentManager();
        twoFactorTask = (StartTwoFactorTaskFragment) fm.findFragmentByTag("start_two_factor_task_fragment");
        if (twoFactorTask == null) {
            twoFactorTask = new StartTwoFactorTaskFragment();
            Bundle args = new Bundle();
            // account must be non-null here, as its UUID goes into the task arguments.
            args.putString("account_uuid", account.getUuid());
            args.putString("user", user);
            args.putString("password", password);
            args.putString("phone", phone);
            args.putString("code", code);
            twoFactorTask.setArguments(args);
            fm.beginTransaction().add(twoFactorTask, "start_two_factor_task_fragment").commit();
        } else {
            twoFactorTask.startVerifyTask(user, password, phone, code);
        }
    }

    @Override
    public void onLoginWithKey(String userId, String password, Decryptor key) {
        // do nothing
    }

    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment dialog) {
        String tag = dialog.getTag();
        // Each progress dialog tag maps to one task fragment tag, and dismissing the dialog
        // cancels that task if it still exists. Other tags are ignored.
        if (tag.equals("ibc_login_process_dialog")) {
           loginTask = (IbcLoginTaskFragment) getFragmentManager().findFragmentByTag("ibc_task_fragment");
           if (loginTask != null) {
               loginTask.cancelLoginTasks();
           }
        }
        else if (tag.equals("register_ibc_process_dialog")) {
           registerTask = (IbcRegisterTaskFragment) getFragmentManager().findFragmentByTag("ibc_register_fragment");
           if (registerTask != null) {
               registerTask.cancelRegister();
           }
        }
        else if (tag.equals("ibc_start_two_factor_dialog")) {
            twoFactorTask = (StartTwoFactorTaskFragment) getFragmentManager().findFragmentByTag("start_two_factor_task_fragment");
            if (twoFactorTask != null) {
                twoFactorTask.cancelVerifyTask();
            }
        }
    }

    @Override
    public void onAlertClick(DialogFragment fragment, int alertDlgType) {
        finishSetup();
    }

    @Override
    public void onIbcRegisterResult(int status, String result) {

        NetworkHelper.dismissProgress(this);
        switch (status) {
            case 1:
                // Status 1 shows the success alert; commitAllowingStateLoss lets it be added even
                // after the state is saved. Its button leads to onAlertClick, which closes the
                // screen.
                CustomAlertDialog alertDlg =
                        CustomAlertDialog.newInstance(TWO_FACTOR_RESULT,
                                getResources().getString(R.string.ibc_register_success_title),
                                getResources().getString(R.string.ibc_register_success_detail),
                                getResources().getString(R.string.ibc_register_ok_title));
                getFragmentManager().beginTransaction().add(alertDlg, FETCHING_OK_DIALOG_TAG).commitAllowingStateLoss();

                break;

            case 2:
                ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.ibc_register_check_time_out);
                break;

            // Status 3 opens the two-factor dialog with the returned text as its extra.
            case 3:
                openDialog(DIALOG_TWO_FACTOR, result);
                break;

            default:
                ToastHelper.getInstance(this).showShortToast(result);
                break;
        }
    }

    @Override
    public void onTwoFactorResult(int status, String result) {

        NetworkHelper.dismissProgress(this);
        switch (status) {
            case 1:
                // The two-factor dialog (tag dialog8) is closed before the same success alert used
                // for registration is shown.
                closeDialog(DIALOG_TWO_FACTOR);

                CustomAlertDialog alertDlg =
                        CustomAlertDialog.newInstance(TWO_FACTOR_RESULT,
                                getResources().getString(R.string.ibc_register_success_title),
                                getResources().getString(R.string.ibc_register_success_detail),
                                getResources().getString(R.string.ibc_register_ok_title));
                getFragmentManager().beginTransaction().add(alertDlg, FETCHING_OK_DIALOG_TAG).commitAllowingStateLoss();
                break;

            default:
                ToastHelper.getInstance(this).showShortToast(result);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // finishSetup runs before the default back handling.
        finishSetup();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibc_register_btn:
                requestDialog(DIALOG_REGISTER_REQUEST);
                break;

            case R.id.ibc_login_btn:
                requestDialog(DIALOG_LOGIN_SERVER);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.secmail_account_setup_applying_ibc);

        loginButton = (Button) findViewById(R.id.ibc_login_btn);
        loginButton.setOnClickListener(this);
        registerButton = (Button) findViewById(R.id.ibc_register_btn);
        registerButton.setOnClickListener(this);
        registerInfoView = (TextView) findViewById(R.id.ibc_register_info);

        SpannableString s = new SpannableString("如果忘记密码，请点击这里找回");
        // Covers index 8 up to but not including 12, so four characters become the link;
        // LinkMovementMethod is what routes taps to the span.
        s.setSpan(new ApplyIbcLinkSpan(this),
                8, 12, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        registerInfoView.setText(s);
        registerInfoView.setMovementMethod(LinkMovementMethod.getInstance());

        applyIntroView = (TextView) findViewById(R.id.ibc_apply_intro_view);
        applyIntroView.setText(TextHelper.formatText(getString(R.string.ibc_apply_intro)));

        Uri uri = getIntent().getData();
        // A data URI names the account by its first path segment; otherwise the UUID comes from
        // setupData. That URI needs at least one segment or get(0) throws.
        if (null == uri) {
            account = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());
        } else {
            String accountUuid = uri.getPathSegments().get(0);
            account = AccountManager.getInstance(this).getAccount(accountUuid);
        }
        setTitle(getResources().getString(R.string.title_activity_account_setup_applying_ibc));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home acts like back; the superclass result is still returned.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
       super.onResume();
       // Cleared before replaying, so openDialog shows the pending dialog now instead of
       // postponing it again; the pending fields are reset afterwards.
       stateSaved = false;
       if (pendingDialog != -1) {
            openDialog(pendingDialog, pendingExtra);
            pendingDialog = -1;
            pendingExtra = null;
       }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume, dialog requests are postponed.
        stateSaved = true;
    }
}

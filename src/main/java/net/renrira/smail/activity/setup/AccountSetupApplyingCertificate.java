/*
 * Runs the certificate application that ends account setup. The next button, enabled only while
 * the agreement box is checked, adds a retained TaskFragment, whose CertificateCheckTask reports
 * through applyCertificateResult. Result 0 shows ApplyingDialog; a later result removes the task
 * and either marks the account as needing a certificate and shows ApplyingOkDialog, or shows an
 * ErrorDialog. Leaving through continueWithoutWaiting or onCertificateApplied runs finishSetup,
 * which starts SaveDefaultAccountTask with the account's uuid and closes with RESULT_OK.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.helper.TextHelper;

/**
 * Applies for the account's S/MIME certificate: the certificate server mails a code to the
 * address, and the certificate is imported once that mail is opened. The last step of adding an
 * account, which it makes the default one.
 */
public class AccountSetupApplyingCertificate extends AccountSetupActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Fixed tags let each fragment be found again after the activity is re-created.
     */
    private static final String TASK_FRAGMENT_TAG = "applying_certificate_task";
    private static final String APPLYING_DIALOG_TAG = "ApplyingDialog";
    private static final String APPLYING_OK_DIALOG_TAG = "ApplyingOkDialog";
    private static final String ERROR_DIALOG_TAG = "ErrorDialog";

    Account account;
    private CheckBox agreeCheckBox;
    private Button nextButton;

    public static void start(Context context, SetupData setupData) {
        Intent intent = new Intent(context, AccountSetupApplyingCertificate.class);
        intent.putExtra("net.renrira.leidianmail.setupdata", setupData);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secmail_account_setup_applying_certificate);
        setTitle(getString(R.string.title_activity_account_setup_applying_certificate));
        // Looked up once here; TaskFragment reads this field when it starts the request.
        account = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());

        TextView introView = (TextView) findViewById(R.id.cerificate_apply_intro_view);
        introView.setText(TextHelper.formatText(getString(R.string.cerificate_apply_intro, account.getEmail())));
        agreeCheckBox = (CheckBox) findViewById(R.id.agree_to_apply);
        nextButton = (Button) findViewById(R.id.next);
        agreeCheckBox.setOnCheckedChangeListener(this);
        // Matches the box on start, including a restored checked state, since the listener only
        // fires on changes.
        nextButton.setEnabled(agreeCheckBox.isChecked());
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        nextButton.setEnabled(isChecked);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next) {
            FragmentManager fm = getFragmentManager();
            // One request at a time: while a TaskFragment exists, further taps do nothing.
            if (fm.findFragmentByTag(TASK_FRAGMENT_TAG) == null) {
                fm.beginTransaction().add(new TaskFragment(), TASK_FRAGMENT_TAG).commit();
            }
        }
    }

    /**
     * The request's progress: 0 started, 3 the code is mailed, 4 refused, 5 failed with the
     * exception.
     */
    void applyCertificateResult(int result, Exception e) {
        // Result 0 only opens the waiting dialog; the task keeps running.
        if (result == 0) {
            new ApplyingDialog().show(getFragmentManager(), APPLYING_DIALOG_TAG);
            return;
        }
        // Any later result ends the request, so the waiting dialog and the task fragment go, and a
        // new tap on next can start a fresh request.
        dismissDialog(APPLYING_DIALOG_TAG);
        removeTaskFragment();
        // Only result 3 marks and saves the account before the success dialog; 4, 5 and any other
        // code show an error.
        if (result == 3) {
            account.setCertificateRequired(true);
            account.save(AccountManager.getInstance(this));
            new ApplyingOkDialog().show(getFragmentManager(), APPLYING_OK_DIALOG_TAG);
        } else {
            // Falls back to the generic failure title as the text, as for a refusal (4) with no
            // exception.
            String message = e != null && e.getMessage() != null ? e.getMessage()
                    : getString(R.string.account_setup_failed_dlg_title);
            ErrorDialog.newInstance(message).show(getFragmentManager(), ERROR_DIALOG_TAG);
        }
    }

    /** Leaves while the request still runs; the application stays outstanding. */
    void continueWithoutWaiting() {
        // cancel(false) does not interrupt a request already running; the account is still marked
        // as needing a certificate before setup ends.
        TaskFragment fragment = (TaskFragment) getFragmentManager().findFragmentByTag(TASK_FRAGMENT_TAG);
        if (fragment != null && fragment.task != null) {
            fragment.task.cancel(false);
        }
        removeTaskFragment();
        account.setCertificateRequired(true);
        account.save(AccountManager.getInstance(this));
        finishSetup();
    }

    /** The code is on its way by mail. */
    void onCertificateApplied() {
        finishSetup();
    }

    /**
     * Starts the background save with the account's uuid and closes at once with RESULT_OK,
     * without waiting for it.
     */
    private void finishSetup() {
        new SaveDefaultAccountTask(this).execute(account.getUuid());
        setResult(RESULT_OK);
        finish();
    }

    private void dismissDialog(String tag) {
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            // Allows state loss because task results can arrive after the activity has saved its
            // state.
            dialog.dismissAllowingStateLoss();
        }
    }

    private void removeTaskFragment() {
        Fragment fragment = getFragmentManager().findFragmentByTag(TASK_FRAGMENT_TAG);
        if (fragment != null) {
            // commitAllowingStateLoss for the same reason: this runs from task results that may
            // come after state is saved.
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    /** Runs the request and survives a configuration change; results go to the current activity. */
    public static class TaskFragment extends Fragment {
        AccountSetupApplyingCertificate activity;
        CertificateCheckTask task;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Each new activity instance replaces the reference, so results reach the current
            // screen.
            this.activity = (AccountSetupApplyingCertificate) activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained, so onCreate runs once and the request is not sent again after a
            // configuration change.
            setRetainInstance(true);
            // Reads activity.account, which the activity set in its onCreate before any tap. The
            // thread pool executor runs the task alongside others instead of queueing it on the
            // default serial executor.
            task = new CertificateCheckTask(this, activity.account);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so no destroyed activity is referenced between detach and the next attach.
            activity = null;
        }
    }

    /** "Applying"; its button leaves without waiting. */
    public static class ApplyingDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, so its button is the only way out.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.account_setup_applying_certificate_start)
                    .setPositiveButton(R.string.next, new ApplyingDialogClickListener(this))
                    .create();
        }
    }

    /** The code has been mailed. */
    public static class ApplyingOkDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.account_setup_applied_certificate_title)
                    .setMessage(R.string.account_setup_applied_certificate_message)
                    .setPositiveButton(R.string.okay_action,
                            new ApplyingOkClickListener(this, (AccountSetupApplyingCertificate) getActivity()))
                    .create();
        }
    }

    public static class ErrorDialog extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Cancelable and without a target; closing it leaves the user on this screen, where
            // next can be tapped again.
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.account_setup_failed_dlg_title)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(R.string.okay_action, new DismissDialogListener(this))
                    .create();
        }
    }
}

/*
 * Headless, retained fragment that drives a forgot-password background task for one account and
 * reports through ForgetPwdResultListener. onCreate loads the account from the account_uuid
 * argument, registers a ForgetPwdSyncCallback with MessagingController and starts the task;
 * onDestroy unregisters it. Retry confirmations are shown with this fragment as their target, so a
 * retry answer restarts the task, while a dismissed progress dialog cancels it. Retry dialogs
 * requested while paused are held in pendingRetryRequest and shown from onResume.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.R;
import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.mail.MailMessage;

/**
 * Headless fragment for forget ibc's password.
 */
public class IbcForgetPwdTaskFragment extends Fragment implements ProgressDialogListener, ConfirmRetryCallback {
    /**
     * Request code passed with setTargetFragment to every retry dialog shown here.
     */
    public static final int REQUEST_CODE_RETRY = 112;
    private static final String PROCESS_DIALOG_TAG = "tag_forget_pwd_process_dialog";
    private static final String RETRY_DIALOG_TAG = "tag_retry_confirm_dialog";
    public static final String TASK_FRAGMENT_TAG = "tag_forget_pwd_task_fragment";
    private static final int RETRY_LIMIT = 5;

    Account account;
    MessagingController eventDispatcher;
    MailMessage resetMail;
    String userId;
    String serverAddress;
    String password;

    private IbcForgetPwdPollTask task = null;

    Activity activity;
    boolean dismissed = false;
    /**
     * Volatile so a write from one thread is visible to reads from another without locking.
     */
    volatile boolean finished = false;
    private ForgetPwdSyncCallback listener;
    private boolean paused = false;
    /**
     * -1 means nothing is pending; any other value is a request code waiting for onResume.
     */
    private int pendingRetryRequest = -1;

    public IbcForgetPwdTaskFragment() {
    }

    /**
     * While paused the dialog is not shown; only the request code is recorded so onResume can show
     * it later.
     */
    private void showExchangeRetryDialog(int requestCode) {
        if (!paused) {
            ConfirmRetryDialog dialog = ConfirmRetryDialog.newInstance(requestCode, "验证提示", activity.getResources().getString(R.string.forget_passowrd_retry_info_exchange),"确定", "取消");
            dialog.setTargetFragment(this, REQUEST_CODE_RETRY);
            dialog.show(activity.getFragmentManager(), RETRY_DIALOG_TAG);
        } else {
            pendingRetryRequest = requestCode;
        }
    }

    void showTimeoutRetryDialog(int requestCode) {
        if (!paused) {
            ConfirmRetryDialog dialog = ConfirmRetryDialog.newInstance(requestCode, "身份验证超时", activity.getResources().getString(R.string.forget_passowrd_retry_info), "重试", "取消");
            dialog.setTargetFragment(this, REQUEST_CODE_RETRY);
            dialog.show(activity.getFragmentManager(), RETRY_DIALOG_TAG);
        } else {
            pendingRetryRequest = requestCode;
        }
    }

    /**
     * Prefers the target fragment, then the attached activity; the activity null check covers the
     * time after onDetach.
     */
    final ForgetPwdResultListener findLoginCallback() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof ForgetPwdResultListener) {
        	return (ForgetPwdResultListener) targetFragment;
        } else if (activity != null && activity instanceof ForgetPwdResultListener) {
            return (ForgetPwdResultListener) activity;
        }

        return null;
    }

    /**
     * Guarded so only one task runs at a time; on API levels above 11 it runs on AsyncTask's
     * thread pool, otherwise with plain execute().
     */
    public void startForgetPwdTask() {
        if (task == null
                || task.getStatus() == AsyncTask.Status.FINISHED) {
            if (Build.VERSION.SDK_INT > 11)  {
                task = (IbcForgetPwdPollTask) new IbcForgetPwdPollTask(this).executeOnExecutor(
                       AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task = (IbcForgetPwdPollTask) new IbcForgetPwdPollTask(this).execute();
            }
        }
    }

    @Override
    public void onRetry(DialogFragment fragment, int requestCode) {
        startForgetPwdTask();
    }

    @Override
    public void onCancel(DialogFragment fragment, int requestCode) {
    }

    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment fragment) {
        cancelForgetPwdTask();
    }

    /**
     * Nulling the reference after cancelling lets the next startForgetPwdTask create a fresh task
     * at once instead of waiting for the old one to reach FINISHED.
     */
    public void cancelForgetPwdTask() {
        if (task != null) {
            TaskCanceller.cancelTask(task);
            task = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes
        setRetainInstance(true);

        // Create and execute the background task
        Bundle args = getArguments();
        account = AccountManager.getInstance(getActivity()).getAccount(args.getString("account_uuid"));
        listener = new ForgetPwdSyncCallback(this);
        // The listener is registered on the controller obtained with the application, so it has to
        // be removed in onDestroy to stop callbacks reaching this fragment.
        eventDispatcher = MessagingController.getInstance(getActivity().getApplication());
        eventDispatcher.addListener(listener);
        startForgetPwdTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessagingController.getInstance(activity.getApplication()).removeListener(listener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Perform actions deferred while paused
        if (pendingRetryRequest != -1) {
            // A deferred request is replayed through the timeout-retry dialog, whichever dialog
            // deferred it, and the marker is then reset to -1.
            showTimeoutRetryDialog(pendingRetryRequest);
            pendingRetryRequest = -1;
        }
    }

}

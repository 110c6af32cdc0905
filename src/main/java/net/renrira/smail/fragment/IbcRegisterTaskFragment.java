/*
 * Runs the iBC registration for one account in a background task, from a fragment that keeps
 * itself across activity recreation. onCreate reads the user id, password and guid from the
 * arguments and starts the task at once. startRegister starts a new task only when none is
 * running. This fragment targets its retry dialogs and implements ConfirmRetryCallback, so onRetry
 * restarts registration with the stored credentials. While paused, a retry request is kept in
 * pendingRetryType and shown from onResume, and the registration listener is attached to the
 * MessagingController only between onResume and onPause.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.mail.MailMessage;

/**
 * State-retaining fragment that controls the registration of iBC account.
 */
public class IbcRegisterTaskFragment extends Fragment implements ConfirmRetryCallback {

    public static final int REQUEST_CODE = 112;
    public static final String PROCESS_DIALOG_TAG = "register_ibc_process_dialog";
    public static final String FRAGMENT_TAG = "ibc_register_fragment";
    public static final String RETRY_DIALOG_TAG = "register_retry_dialog";

    private static final String USER_ID_KEY = "userId";
    private static final String PASSWORD_KEY = "password";
    private static final String GUID_KEY = "guid";
    private static final int MAX_ATTEMPTS = 5;

    String mailKey;
    String userKey;
    Account account;

    Activity activity;
    MessagingController networkMonitor;
    volatile boolean cancelled = false;
    boolean retryPending = false;
    private boolean paused = false;
    /**
     * -1 means no retry is waiting. Any other value is the attempts count from a retry request
     * made while paused; onResume passes it to showTimeoutRetry and then resets it.
     */
    private int pendingRetryType = -1;

    private RegisterIbcTask registerTask;
    private String userId;
    private String password;
    MailMessage mailbox;
    private IbcRegisterMailListener registerListener;
    private String guid;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the running task and these fields survive activity recreation, and
        // onCreate, which starts the task, runs only once per instance.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        // The same user id argument is used for the account lookup here and is stored below as the
        // credential passed to the task.
        account = AccountManager.getInstance(getActivity()).getAccountByUserId(bundle.getString(USER_ID_KEY));
        registerListener = new IbcRegisterMailListener(this);
        networkMonitor = MessagingController.getInstance(getActivity().getApplication());

        userId = bundle.getString(USER_ID_KEY);
        password = bundle.getString(PASSWORD_KEY);
        guid = bundle.getString(GUID_KEY);

        startRegister(userId, password, guid);
    }

    private void showExchangeRetry(int attempts) {
        // A dialog fragment cannot be shown safely once the activity has saved its state, so while
        // paused only the attempts count is stored for onResume.
        if (!paused) {
            ConfirmRetryDialog retry = ConfirmRetryDialog.newInstance(attempts,
                    "激活提示", activity.getResources().getString(R.string.register_retry_info_exchange),
                    "确定","取消");
            retry.setTargetFragment(this, REQUEST_CODE);
            retry.show(activity.getFragmentManager(), RETRY_DIALOG_TAG);
        }
        else {
            pendingRetryType = attempts;
        }
    }
    final void showTimeoutRetry(int attempts) {
        if (!paused) {
            ConfirmRetryDialog retry = ConfirmRetryDialog.newInstance(attempts,
                    "激活超时", activity.getResources().getString(R.string.register_retry_info),
                    "重试","取消");
            retry.setTargetFragment(this, REQUEST_CODE);
            retry.show(activity.getFragmentManager(), RETRY_DIALOG_TAG);
        }
        else {
            pendingRetryType = attempts;
        }
    }

    public void cancelRegister(){
        if(registerTask != null){
            TaskCanceller.cancelTask(registerTask);
        }
    }

    @Override
    public void onCancel(DialogFragment dialog, int attempts) {
        // Cancelling the retry dialog leaves registration stopped; no task is started.
        return;
    }

    @Override
    public void onRetry(DialogFragment dialog, int attempts) {
        startRegister(userId,password,guid);
    }

    public void startRegister(String userId,String password,String guid){
        // A task starts only when none exists or the last one finished, so a retry while a task is
        // still running does nothing.
        if (registerTask == null || registerTask.getStatus() == AsyncTask.Status.FINISHED) {
            // From API level 12 the task goes to the thread pool, so it does not wait behind other
            // AsyncTasks on the default serial executor.
            if(Build.VERSION.SDK_INT > 11){
                registerTask = (RegisterIbcTask) new RegisterIbcTask(this, userId, password, guid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

            }else{
                registerTask = (RegisterIbcTask) new RegisterIbcTask(this, userId, password, guid).execute(new Void[]{});
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared because the retained fragment outlives its activity; onAttach sets the new one
        // after recreation.
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        MessagingController controller = MessagingController.getInstance(activity.getApplication());
        // The listener is registered only while resumed, and paused tells both retry methods to
        // defer their dialogs.
        controller.removeListener(registerListener);
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MessagingController controller = MessagingController.getInstance(activity.getApplication());
        controller.addListener(registerListener);
        paused = false;
        if (pendingRetryType != -1) {
            showTimeoutRetry(pendingRetryType);
            pendingRetryType = -1;
        }
    }
}

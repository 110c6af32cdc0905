/*
 * Headless fragment that runs StartTwoFactorTask as soon as it is created, using the account,
 * user, password, phone and code from its arguments. setRetainInstance keeps the fragment, and so
 * its task field, across activity recreation. onAttach and onDetach keep the activity field
 * pointing only at the current host. Dismissing the linked progress dialog cancels the task.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.util.TaskCanceller;

public class StartTwoFactorTaskFragment extends Fragment implements ProgressDialogListener {

    public static final String TAG_TASK = "start_two_factor_task_fragment";
    public static final String TAG_DIALOG = "ibc_start_two_factor_dialog";

    Activity activity;
    Account account;
    private StartTwoFactorTask verifyTask;
    String errorMessage;

    public void cancelVerifyTask() {
        if (verifyTask != null) {
            TaskCanceller.cancelTask(verifyTask);
        }
    }

    public void startVerifyTask(String clientId, String password,
                                String mobile, String code) {

        // A new task starts only when none exists or the last one has finished, so calls made
        // while one is running are ignored. Above SDK 11 the task goes on the thread pool;
        // otherwise execute() is used.
        if (verifyTask == null || verifyTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (Build.VERSION.SDK_INT > 11) {
                verifyTask = (StartTwoFactorTask) new StartTwoFactorTask(this,
                        clientId, password, mobile, code)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                verifyTask = (StartTwoFactorTask) new StartTwoFactorTask(this,
                        clientId, password, mobile, code).execute();
            }
        }
    }

    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment fragment) {
        cancelVerifyTask();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); //设置为保留返回
        Bundle args = getArguments();
        // Relies on onAttach having set activity already, which the fragment lifecycle does before
        // onCreate.
        account = AccountManager.getInstance(activity).getAccount(args.getString("account_uuid"));
        startVerifyTask(args.getString("user"), args.getString("password"),
                args.getString("phone"), args.getString("code"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}

/*
 * Headless fragment that looks up an account from its userId argument and runs an
 * IbcRegisterJudgeTask in the background. Retaining the instance keeps the task and the account
 * across configuration changes, so onCreate does not run again and the task is not restarted.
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

public class IBCRegisterJudgeFragment extends Fragment{

	Account account;
	
	Activity activity;
	String userId;
    public static final String TASK_FRAGMENT_TAG = "ibc_judeg_task_fragment";
    public static final String REGISTER_JUDGE_TAG = "ibc_register_judge";
	private IbcRegisterJudgeTask task;

    /**
     * Starts a task only when none exists or the previous one has finished, so repeated calls
     * while one runs are ignored; on API levels above 11 it runs on AsyncTask's shared thread
     * pool.
     */
    public void startJudgeTask() {
    	if (task == null
    			|| task.getStatus() == AsyncTask.Status.FINISHED) {
            if (Build.VERSION.SDK_INT > 11)  {
                task = (IbcRegisterJudgeTask) new IbcRegisterJudgeTask(this).executeOnExecutor(
               		   AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task = (IbcRegisterJudgeTask) new IbcRegisterJudgeTask(this).execute();
            }
    	}
    }

    public void cancelJudgeTask() {
    	if (task != null) {
    		TaskCanceller.cancelTask(task);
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
        account = AccountManager.getInstance(getActivity()).getAccount(args.getString("userId"));
        startJudgeTask();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the retained fragment holds no reference to a destroyed activity.
        activity = null;
    }

}

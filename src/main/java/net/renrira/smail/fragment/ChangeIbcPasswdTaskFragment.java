/*
 * Runs a password change as an AsyncTask inside a retained fragment with no UI, so the task
 * outlives activity recreation. onCreate reads the user id and both passwords from the arguments
 * and starts the task at once. The activity reference is set on attach and cleared on detach.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.util.TaskCanceller;

public class ChangeIbcPasswdTaskFragment extends Fragment {
	private ChangeIbcPasswdTask task;

	Activity activity;

	public static final String taskFragmentTag = "tag_change_ibc_passwd_task_fragment";

	public static final String progressDialogTag = "change_ibc_passwd_process_dialog";

	String userId;

	public void cancelTask() {
		if (task != null)
			TaskCanceller.cancelTask(task);
	}

	public void startTask(String userId, String oldPasswd, String newPasswd) {
		// A new task starts only when none exists or the previous one has finished. A call made
		// while a task is running is ignored.
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			// Above API level 11, tasks run on the thread pool executor instead of the default
			// executor used by execute().
			if (Build.VERSION.SDK_INT > 11) {
				task = (ChangeIbcPasswdTask) new ChangeIbcPasswdTask(this, userId, oldPasswd, newPasswd).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task = (ChangeIbcPasswdTask) new ChangeIbcPasswdTask(this, userId, oldPasswd, newPasswd).execute();
			}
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
		setRetainInstance(true);
		Bundle bundle = getArguments();
		startTask(bundle.getString("userId"), bundle.getString("oldPasswd"), bundle.getString("newPasswd"));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

}

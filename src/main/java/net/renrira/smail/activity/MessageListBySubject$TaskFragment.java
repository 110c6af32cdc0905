/*
 * Retained fragment without a view that owns a ProgressTask started from the email, password and
 * validate code in its arguments. Retaining it keeps the task across activity recreation, and
 * cancelTask stops and forgets the task so that a later startTask can begin a fresh one.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.util.TaskCanceller;

public class MessageListBySubject$TaskFragment extends Fragment {
	MessageListBySubject activity;
	ProgressTask task = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MessageListBySubject)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}
	/**
	 * TaskCanceller.cancelTask does the cancelling. Clearing the field makes the next startTask
	 * create a new task even if the old one has not yet reached FINISHED.
	 */
	public void cancelTask() {
		if (task != null) {
			TaskCanceller.cancelTask(task);
			task = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = this.getArguments();
		startTask(args.getString("email"),
		                 args.getString("password"),
		                 args.getString("validateCode"));
	}

	public void startTask(String email, String password, String validateCode) {
		// Starts a task only when none exists or the previous one is FINISHED. API levels above 11
		// use THREAD_POOL_EXECUTOR, and older ones use the default execute().
		if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			if (Build.VERSION.SDK_INT > 11) {
				task = (ProgressTask) new ProgressTask(this, email, password, validateCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task = (ProgressTask) new ProgressTask(this,email,password, validateCode).execute();
			}
		}
	}


}

/*
 * Retained fragment without a view that runs an IbcValidateTask for an email, password and
 * validate code taken from its arguments when it is first created. Retaining it keeps the task
 * reference across activity recreation, and activity points at the host only between onAttach and
 * onDetach.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

public class MessageListBySubject$IbcValidateTaskFragment extends Fragment {

	MessageListBySubject activity;
	 IbcValidateTask task = null;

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = this.getArguments();
		startValidation(args.getString("email"), args.getString("password"),
		                       args.getString("validateCode"));
	}

	public void startValidation(String email, String password, String validateCode) {
		// A new task starts only when none exists or the last one has FINISHED; a call while one
		// is pending or running is ignored. On API levels above 11 the task runs on
		// THREAD_POOL_EXECUTOR.
		if(task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
			if (Build.VERSION.SDK_INT > 11) {
				task = (IbcValidateTask) new IbcValidateTask(this, email, password, validateCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task = (IbcValidateTask) new IbcValidateTask(this,email,password, validateCode).execute();
			}
		}
	}
}

/*
 * Runs one ResetPasswordTask in a fragment retained across activity recreation. onCreate reads the
 * account uuid, new password, codes and status from the arguments and starts the task, and the
 * owning dialog may call startTask again later. Results go to the target fragment if it implements
 * ResetPasswordCallback, otherwise to the activity. Cancelling the progress dialog cancels the
 * task.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.util.TaskCanceller;

public class IbcResetPasswrodTaskFragment extends Fragment implements ProgressDialogListener{

	public static final String DIALOG_TAG = "tag_reset_pwd_dialog_fragment";
	private static final String PROCESS_DIALOG_TAG = "tag_reset_password_process_dialog";
	String resultMessage;
	Activity activity;
	private ResetPasswordTask resetTask;
	private Account account;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		Bundle args = getArguments();
		// onAttach has already run, so the activity field is set here.
		Context context = activity;
		account = AccountManager.getInstance(context).getAccount(args.getString("account_uuid"));

		String newPassword = args.getString("new_password");
		String emailCode = args.getString("email_code");
		String mobileCode = args.getString("mobile_code");
		int status = args.getInt("status");
		startTask(account.getEmail(), newPassword, emailCode, mobileCode, status);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}
	
	/**
	 * Returns null when neither the target fragment nor the attached activity implements
	 * ResetPasswordCallback, so callers must check the result.
	 */
	final ResetPasswordCallback getCallbackTarget() {
		if (getTargetFragment() != null && getTargetFragment() instanceof ResetPasswordCallback) {
			return (ResetPasswordCallback) getTargetFragment();
		} else if (activity != null && activity instanceof ResetPasswordCallback) {
			return (ResetPasswordCallback) activity;
		} else {
			return null;
		}
	}

	public void cancelResetTask() {
		if (resetTask != null) {
			TaskCanceller.cancelTask(resetTask);
			// Cleared so the next startTask call creates a new task instead of finding the
			// cancelled one.
			resetTask = null;
		}
	}

	public void startTask(String accountName, String newPassword,
			String emailCode, String mobileCode, int status) {
		// A call while the previous task is still pending or running is ignored. From API level 12
		// the task uses the thread pool executor.
		if (resetTask == null || resetTask.getStatus() == AsyncTask.Status.FINISHED) {
			if(Build.VERSION.SDK_INT > 11){
				resetTask = (ResetPasswordTask) new ResetPasswordTask(this, accountName, newPassword, emailCode, mobileCode, status).
						executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[] {});

			}else{
				resetTask = (ResetPasswordTask) new ResetPasswordTask(this, accountName, newPassword, emailCode, mobileCode, status).
						execute(new Void[] {});
			}
		}
	}

	@Override
	public void onProgressDialogDismissed(ProgressDialogFragment dialog) {
		cancelResetTask();
	}
}

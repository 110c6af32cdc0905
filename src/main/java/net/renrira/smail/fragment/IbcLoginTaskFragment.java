/*
 * Headless, retained fragment that runs the IBC login in the background for the user id and
 * password in its arguments. When the arguments carry a serialized Decryptor it runs an
 * IbcLoginWithKeyTask, otherwise a plain IbcLoginTask. Dismissing the progress dialog cancels
 * whichever tasks exist.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.helper.Logger;

/**
 * Headless fragment for the IBC login background tasks.
 */
public class IbcLoginTaskFragment extends Fragment implements ProgressDialogListener {
    public static final String PROCESS_DIALOG_TAG = "ibc_login_process_dialog";
    public static final String TASK_FRAGMENT_TAG = "ibc_task_fragment";

    String userId;
    
    /**
     * Separate references for the plain and the key-based login give each its own one-at-a-time
     * guard.
     */
    private IbcLoginTask loginTask;
	private IbcLoginWithKeyTask decryptLoginTask;
    private Decryptor decryptor;

    Activity activity;

    public IbcLoginTaskFragment() {
    }

    /**
     * Cancels whichever task exists; the references are kept, so a later start is still subject to
     * the FINISHED check in the start methods.
     */
    public void cancelLoginTasks() {
        if (loginTask != null) {
        	Logger.debug("TAGD", "IBCLoginTask 被取消", new Object[0]);
            TaskCanceller.cancelTask(loginTask);
        }
        if (decryptLoginTask != null) {
            TaskCanceller.cancelTask(decryptLoginTask);
        }
    }

    /**
     * 登录IBC服务器
     */
    public void startLogin(String userId, String password) {
    	// A new task is created only when none exists or the last one finished; on API levels
    	// above 11 it goes to the thread pool executor, otherwise plain execute() is used.
    	if (loginTask == null
    			|| loginTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (Build.VERSION.SDK_INT > 11)  {
                loginTask = (IbcLoginTask) new IbcLoginTask(this, userId, password).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loginTask = (IbcLoginTask) new IbcLoginTask(this, userId, password).execute();
            }
    	}
    }
    
    /**
     * 使用解密器登录IBC服务器
     */
    public void startDecryptLogin(String userId, String password, Decryptor decryptor) {
    	if (decryptLoginTask == null
    			|| decryptLoginTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (Build.VERSION.SDK_INT > 11) {
                decryptLoginTask = (IbcLoginWithKeyTask) new IbcLoginWithKeyTask(this, userId, password, decryptor).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
            	decryptLoginTask = (IbcLoginWithKeyTask) new IbcLoginWithKeyTask(this, userId, password, decryptor).execute();
            }
    	}
    }

    @Override
    public void onProgressDialogDismissed(ProgressDialogFragment fragment) {
        cancelLoginTasks();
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
        String userId = args.getString("userId");
        String password = args.getString("password");
        // The decryptor travels as a Serializable argument; whether it is present alone decides
        // between the two login paths.
        decryptor = (Decryptor)args.getSerializable("decryptor");
        if (decryptor == null) {
        	startLogin(userId, password);
        } else {
        	startDecryptLogin(userId, password, decryptor);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the retained fragment keeps no reference to a destroyed activity.
        activity = null;
    }

}

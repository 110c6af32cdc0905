/*
 * Changes a server-side password through the IbcUtil singleton off the UI thread, with a progress
 * dialog shown for the duration. onPreExecute shows the dialog under a fixed tag, doInBackground
 * delegates to changePassword, and onPostExecute delegates to onResult, which finds the dialog by
 * that same tag, dismisses it and reports to the activity. The owner fragment's userId field is
 * shared state: on failure the background code overwrites it with a message, and onResult passes
 * whatever it then holds to the listener.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;

class ChangeIbcPasswdTask extends AsyncTask<Void, String, Integer> {

    private String userId;
    private String oldPassword;
    private String newPassword;
    final ChangeIbcPasswdTaskFragment owner;

    public ChangeIbcPasswdTask(ChangeIbcPasswdTaskFragment owner, String userId,
                               String oldPassword, String newPassword) {
        this.owner = owner;
        this.userId = userId;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    /**
     * Returns 1 on success, 0 when IbcUtil.getInstance yields null, or the exception's status when
     * the engine throws SecEngineException.
     */
    protected Integer changePassword(Void... args) {
        try {
            IbcUtil iu = IbcUtil.getInstance();

            if (iu == null) {
                owner.userId = "安全引擎初始化失败";
                return 0;
            }
            iu.modifyServerPassword(userId, oldPassword, newPassword);

            return 1;
        } catch (SecEngineException e) {
            owner.userId = e.getMessage();
            return e.getStatus();
        }
    }

    protected void onResult(Integer result) {
        super.onPostExecute(result);
        // Stops when the fragment has lost its activity or was detached, so neither the dialog nor
        // the listener is touched.
        if (owner.activity == null || owner.isDetached()) {
            return;
        }
        ProgressDialogFragment pdf = (ProgressDialogFragment) owner.activity.getFragmentManager()
                .findFragmentByTag("change_ibc_passwd_process_dialog");
        if (pdf != null) {
            // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
            // state.
            pdf.dismissAllowingStateLoss();
        }

        if (owner.activity instanceof ChangeIbcPasswdListener) {
            ((ChangeIbcPasswdListener) owner.activity).onPasswdChangeResult(result, owner.userId);
        }
    }

    @Override
    protected Integer doInBackground(Void... args) {
        return changePassword(args);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (owner.activity != null) {
            ProgressDialogFragment.newInstance("", owner.getString(R.string.ibc_download_key)).show(
                    owner.activity.getFragmentManager(),
                    "change_ibc_passwd_process_dialog");
        }

    }

}

/*
 * Runs the same flow as the password login but passes a Decryptor to the engine's
 * loginWithKeyParams. A progress dialog tagged ibc_login_process_dialog is shown meanwhile. The
 * status is 1 on success, the engine's status on SecEngineException and 0 otherwise, with the
 * error text in the fragment's userId. Failure clears the account's stored IBC password, and an
 * attached fragment is then removed and its activity notified through LoginResultListener.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.helper.Logger;

class IbcLoginWithKeyTask extends AsyncTask<Void, Void, Integer> {

    private String password;
    private String username;
    /**
     * Kept until the result reaches an attached activity, then set to null.
     */
    private Decryptor key;
    final IbcLoginTaskFragment fragment;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the dialog only when an activity is present and the fragment is attached;
        // onPostExecute finds it by the same tag.
        if(fragment.activity != null && !fragment.isDetached()){
            ProgressDialogFragment loadingDialogFragment = ProgressDialogFragment.newInstance("", fragment.getString(R.string.ibc_download_key));
            loadingDialogFragment.show(fragment.activity.getFragmentManager(), "ibc_login_process_dialog");
        }
        Logger.debug("TAGD", "IBCLoginTask onPreExecute(", new Object[0]);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Stays 0 when the engine instance is missing or an exception other than
        // SecEngineException occurs.
        int status = 0;

        try {
            IbcUtil ibcUtil = IbcUtil.getInstance();
            if (null == ibcUtil) {
                fragment.userId = "IBCUtil instance null";
            } else {
                ibcUtil.loginWithKeyParams(username, password, key);
                status = 1;
            }
        } catch (SecEngineException e) {
            fragment.userId = e.getMessage();
            status = e.getStatus();
        } catch (Exception e){
            fragment.userId = e.getMessage();
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer s) {
        super.onPostExecute(s);

        // 如果出错
        if(s != 1){
            // Runs whether or not the fragment is attached; the account is found by the user name
            // used for login.
            Account account = AccountManager.getInstance(fragment.activity).getAccountByUserId(username);
            if (account.getIbcPassword() != null) {
                account.setIbcPassword(null);
            }
        }

        if(fragment.activity != null && !fragment.isDetached()){
            ProgressDialogFragment loadingDialogFragment = (ProgressDialogFragment) fragment.activity.getFragmentManager().findFragmentByTag("ibc_login_process_dialog");
            if(loadingDialogFragment != null){
                loadingDialogFragment.dismissAllowingStateLoss();
            }

            // The activity must implement LoginResultListener for the cast to succeed.
            fragment.activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            ((LoginResultListener)fragment.activity).onLoginResult(s, fragment.userId);
            // Dropped only on this attached path; if the fragment was detached the task keeps the
            // key.
            key = null;
        }
        Logger.debug("TAGD", "IBCLoginTask onPostExecute(", new Object[0]);
    }

    /**
     * The fragment supplies the activity, the userId field and the attachment state that the
     * callbacks use.
     */
    public IbcLoginWithKeyTask(IbcLoginTaskFragment fragment, String username,String password,Decryptor key) {
        this.fragment = fragment;
        this.username = username;
        this.password = password;
        this.key = key;
    }
}

/*
 * Logs in to the security engine with a user name and password off the main thread, showing a
 * progress dialog tagged ibc_login_process_dialog meanwhile. The result code is 1 on success, the
 * SecEngineException status on engine errors, and 0 for anything else. The error text travels in
 * the fragment's userId field. On failure the account's stored IBC password is cleared; when the
 * fragment is still attached, the dialog is dismissed, the fragment removed and the activity told
 * through LoginResultListener.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.helper.Logger;

class IbcLoginTask extends AsyncTask<Void, Void, Integer> {
    final IbcLoginTaskFragment fragment;
    private String password;
    private String username;

    public IbcLoginTask(IbcLoginTaskFragment fragment, String username, String password) {
        this.fragment = fragment;
        this.username = username;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the dialog only when an activity is present and the fragment is attached;
        // onPostExecute looks it up by the same tag.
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
                ibcUtil.login(username, password);
                status = 1;
                Logger.debug("TAGD", "IBCLoginTask 登录完成", new Object[0]);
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
            // Runs even when the fragment is detached. The account is looked up by the same user
            // name that was passed to login.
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

            // The fragment is removed before reporting, and the activity must implement
            // LoginResultListener for the cast to succeed.
            fragment.activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            ((LoginResultListener)fragment.activity).onLoginResult(s, fragment.userId);
        }
        Logger.debug("TAGD", "IBCLoginTask onPostExecute(", new Object[0]);
    }
}

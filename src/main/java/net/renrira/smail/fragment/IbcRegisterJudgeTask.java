/*
 * Checks the account's member state on a background thread behind a progress dialog tagged
 * ibc_register_judge, then hands the code to the activity. A code of 1 also marks the account as
 * IBC-registered and saves it if it was not registered already.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.view.ToastHelper;

/**
 * Asks the security engine for the account's member state and reports it to the activity. The
 * value -1 means the engine could not start or threw an exception.
 */
class IbcRegisterJudgeTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Supplies the activity and account the steps share; its userId field receives error text.
     */
    final IBCRegisterJudgeFragment fragment;
    IbcRegisterJudgeTask(IBCRegisterJudgeFragment fragment){
        this.fragment = fragment;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With no activity no dialog is shown, but the background query still runs.
        if(fragment.activity == null) {
            return;
        }
        ProgressDialogFragment.newInstance("", fragment.getString(R.string.ibc_register_status_judge)).show(fragment.activity.getFragmentManager(), "ibc_register_judge");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        IbcUtil ibcUtil = IbcUtil.getInstance();
        if (ibcUtil == null) {
            fragment.userId = "安全引擎初始化失败";
            return -1;
        }
        // 0 is only a starting value; the engine's answer or -1 replaces it.
        int status = 0;
        try {
            status = ibcUtil.getMemberState(fragment.account);
        } catch (SecEngineException e) {
            e.printStackTrace();
            fragment.userId = e.getMessage();
            status = -1;
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // With no activity the result is dropped, including the registration update below.
        if(fragment.activity == null){
            return;
        }

        ProgressDialogFragment loadingDialogFragment = (ProgressDialogFragment) fragment.activity.getFragmentManager().findFragmentByTag("ibc_register_judge");
        if(loadingDialogFragment != null){
            loadingDialogFragment.dismissAllowingStateLoss();
        }

        // On -1 the text stored in userId is shown as a short toast before the listener hears the
        // code.
        if(integer == -1) {
            ToastHelper.getInstance(fragment.activity).showShortToast(fragment.userId);
        }

        // The listener hears every code when the activity implements RegisterJudgeListener; other
        // activities get only the toast and the account update.
        if (fragment.activity instanceof RegisterJudgeListener) {
            ((RegisterJudgeListener) fragment.activity).onRegisterJudged(integer);
        }

        // Saved only on the first detection, so a repeated code of 1 writes nothing.
        if (integer == 1 && !fragment.account.isIbcRegistered()) {
            fragment.account.setIbcRegistered(true);
            fragment.account.save(AccountManager.getInstance(fragment.activity));
        }
    }
}

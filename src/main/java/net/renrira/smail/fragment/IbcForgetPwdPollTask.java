/*
 * Runs the forgotten-password flow in the background. It starts a two-factor request tagged with
 * the account's forget GUID, then repeatedly synchronizes the inbox, spam and trash folders until
 * the fragment's finished flag is set (ForgetPwdSyncCallback sets it on a match) or the attempts
 * run out. A ProgressDialogFragment tagged tag_forget_pwd_process_dialog is shown during the work.
 * The result is 1 when the reset mail arrived, 2 on timeout, the SecEngineException status on
 * engine errors, and 0 otherwise.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.messaging.MessagingController;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;

class IbcForgetPwdPollTask extends AsyncTask<Void, Void, Integer> {
    final IbcForgetPwdTaskFragment fragment;
    IbcForgetPwdPollTask(IbcForgetPwdTaskFragment fragment){
this.fragment = fragment;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Skips the progress dialog when the fragment has no activity or is detached; the
        // background work still runs.
        if(fragment.activity == null || fragment.isDetached()){
            return;
        }
        ProgressDialogFragment loadingDialogFragment = ProgressDialogFragment.newInstance("", fragment.getString(R.string.forget_password_process_info));
        loadingDialogFragment.setCallback(fragment);
        loadingDialogFragment.show(fragment.activity.getFragmentManager(), "tag_forget_pwd_process_dialog");

    }

    @Override
    protected Integer doInBackground(Void... params) {
        int status = 0;
        try {
            IbcUtil ibcUtil = IbcUtil.getInstance();
            if (null != ibcUtil) {
            // Reuses a stored forget GUID. A new random UUID is created and saved to the account
            // only when none is stored, so later runs send and match the same value.
            fragment.serverAddress = fragment.account.getForgetGuid();
            if(StringUtils.isEmpty(fragment.serverAddress)) {
                fragment.serverAddress = UUID.randomUUID().toString();
                fragment.account.setForgetGuid(fragment.serverAddress);
                fragment.account.save(AccountManager.getInstance(fragment.getActivity()));
            }
            // Once dismissed is true the two-factor request is not sent again, so a later run on
            // the same fragment only polls.
            if(!fragment.dismissed) {
                // The last argument ends with the GUID, the same value ForgetPwdSyncCallback
                // compares with the GUID header of incoming mail.
                ibcUtil.startTwoFactorAuth(fragment.account.getEmail(), "", 0, 1, "", "MH:X-IBC-FORGETGUID:" + fragment.serverAddress);
                fragment.dismissed = true;
            }

            // Each round sleeps 3 s, syncs three folders and sleeps 2 s. countTry goes 5, 4, 3, 2,
            // 1, 0, -1 and the loop ends at -1, so at most six rounds run before a timeout: about
            // 30 s of sleeping plus sync time.
            int countTry = 5;
            while(!isCancelled() && !fragment.finished){
                try {
                    Thread.sleep(3000);
                    // 在小于3秒中间的话直接完成就不走下面了
                    if(isCancelled() || fragment.finished){
                        break ;
                    }
                    // Syncs inbox, spam and trash in turn, so a reset mail in any of the three is
                    // seen.
                    MessagingController.getInstance(fragment.activity.getApplication()).synchronizeMailbox(fragment.account, fragment.account.getInboxFolderName(), null, null);
                    MessagingController.getInstance(fragment.activity.getApplication()).synchronizeMailbox(fragment.account, fragment.account.getSpamFolderName(), null, null);
                    MessagingController.getInstance(fragment.activity.getApplication()).synchronizeMailbox(fragment.account, fragment.account.getTrashFolderName(), null, null);
                    Thread.sleep(2000);
                }catch (Exception ignored){
                }
                // Checked again after the round because exceptions above are swallowed. A round
                // that failed part way, including an interrupted sleep, still counts toward the
                // limit unless the mail was already found.
                if(isCancelled() || fragment.finished){
                    break ;
                }
                countTry --;
                if(countTry < 0){
                    break;
                }
            }

            // A cancelled task keeps status 0 and does no cleanup.
            if(!isCancelled()) {
                if (fragment.finished) {
                    status = 1;
                    // Marks the matched reset mail as seen, then passes it to deleteMessages.
                    List<Long> ids = new ArrayList<Long>();
                    ids.add(fragment.resetMail.getId());
                    fragment.eventDispatcher.setFlag(fragment.account, ids, Flag.SEEN, true);
                    LinkedList<MailMessage> messages = new LinkedList<MailMessage>();
                    messages.add(fragment.resetMail);
                    fragment.eventDispatcher.deleteMessages(messages, null);

                    Logger.debug("TAGD", "删除邮件" + fragment.resetMail.getUid(), new Object[0]);
                } else {
                    // Every round ended without a match.
                    status = 2;
                }
            }
            } else {
                // No engine instance: the status stays 0, and this message reaches the result
                // listener through userId.
                fragment.userId = "安全引擎初始化失败";
            }
        } catch (SecEngineException e) {
            e.printStackTrace();
            // An engine error reports its own message and status code to the listener.
            fragment.userId = e.getMessage();
            status = e.getStatus();
        }
        return status;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // When the fragment has lost its activity or is detached, nothing is dismissed or reported
        // and the result of the run is dropped.
        if(fragment.activity == null || fragment.isDetached()){
            return;
        }

        ProgressDialogFragment loadingDialogFragment = (ProgressDialogFragment) fragment.activity.getFragmentManager().findFragmentByTag("tag_forget_pwd_process_dialog");
        if(loadingDialogFragment != null){
            // Dismissal that tolerates state loss, because this can run after the activity has
            // saved its state.
            loadingDialogFragment.dismissAllowingStateLoss();
        }
        // On timeout the fragment stays and the retry dialog gets the code. Every other code,
        // including 0 and engine errors, removes the fragment and reports; the password is still
        // null unless the mail was found.
        if(integer == 2){
            fragment.showTimeoutRetryDialog(integer);
        }else {
            // 删除FRAGMENT
            fragment.activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();

            // 回调
            ForgetPwdResultListener loginResultListener = fragment.findLoginCallback();
            // When findLoginCallback returns null the result is not delivered.
            if (loginResultListener != null) {
                loginResultListener.onForgetPwdResult(integer, fragment.password, fragment.userId);
            }
        }
    }
}

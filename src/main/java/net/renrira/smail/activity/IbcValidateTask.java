/*
 * Calls IbcUtil.activeIdentityAndDownload in the background with the email, password and
 * validation code. The background step returns 1 on success, 2 when no IbcUtil instance is
 * available, and the engine's status code on a SecEngineException. Back on the main thread, only a
 * result of 1 leads to any action, and only if the task was not cancelled.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.crypto.IbcUtil;

class IbcValidateTask extends AsyncTask<Void, Integer, Integer> {
  final MessageListBySubject$IbcValidateTaskFragment fragment;
  String email;
  String password;
  String validateCode;

  public IbcValidateTask(MessageListBySubject$IbcValidateTaskFragment fragment, String email, String password, String validateCode) {
    this.fragment = fragment;
    this.email = email;
    this.password = password;
    this.validateCode = validateCode;
  }

  protected Integer validateInBackground(Void... params) {
    try {
      IbcUtil ibc = IbcUtil.getInstance();
      if (ibc == null) {
        return 2;
      }
      ibc.activeIdentityAndDownload(email, password, validateCode);
      return 1;
    } catch (SecEngineException e) {
      e.printStackTrace();
      return e.getStatus();
    }
  }

  protected void onValidationResult(Integer result) {
    if (!isCancelled()) {
      switch (result) {
        case 1:
          // The activity is checked for null, and without one the success is dropped. With an
          // activity, it first receives status 9, then the account is marked as registered and
          // saved through the account manager.
          if (fragment.activity != null) {
            fragment.activity.handleTaskStatus(9, null);
            fragment.activity.account.setIbcRegistered(true);
            fragment.activity.account.save(fragment.activity.accountManager);
          }
          break;
      }
    }
  }

  @Override
  protected Integer doInBackground(Void... params) {
    return validateInBackground(params);
  }

  @Override
  protected void onPostExecute(Integer result) {
    onValidationResult(result);
  }
}

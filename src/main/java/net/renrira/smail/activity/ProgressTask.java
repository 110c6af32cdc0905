/*
 * Runs CertManager.validateAndImport in the background for an email, password and validation code,
 * reporting each stage to the message screen as a status code through handleTaskStatus. It
 * publishes 0 first, then sends 1 for a true result, 2 for a false one and 3 for an exception,
 * passing the caught exception only with 3. Nothing is reported after cancellation or while the
 * fragment has no activity.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;

import net.renrira.smail.crypto.CertManager;

class ProgressTask extends AsyncTask<Void, Integer, Integer> {
  final MessageListBySubject$TaskFragment fragment;
  String email;
  String password;
  String validateCode;
  Exception error;

  public ProgressTask(MessageListBySubject$TaskFragment fragment, String email, String password, String validateCode) {
    this.fragment = fragment;
    this.email = email;
    this.password = password;
    this.validateCode = validateCode;
  }

  protected Integer runInBackground(Void... params) {
    publishProgress(0);
    // Cancellation is checked once, after the start update and before the blocking validation
    // call.
    if (isCancelled())
      return null;
    try {
      return (CertManager.validateAndImport(email, password, validateCode)) ? 1 : 2;
    } catch (Exception e) {
      error = e;
      return 3;
    }
  }

  protected void onResult(Integer result) {
    if (!isCancelled()) {
      if (result == 1) {
        if (fragment.activity != null)
          fragment.activity.handleTaskStatus(1, null);
      } else if (result == 3) {
        if (fragment.activity != null)
          fragment.activity.handleTaskStatus(3, error);
      } else if (fragment.activity != null) {
        fragment.activity.handleTaskStatus(2, null);
      }
    }
  }

  protected void onProgressStep(Integer... values) {
    if (!isCancelled() && fragment.activity != null)
      fragment.activity.handleTaskStatus(values[0], null);
  }

  @Override
  protected Integer doInBackground(Void... params) {
    return runInBackground(params);
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
  }

  @Override
  protected void onPostExecute(Integer integer) {
    onResult(integer);
  }

  @Override
  protected void onProgressUpdate(Integer[] values) {
    onProgressStep(values);
  }
}

/*
 * Runs the certificate request off the main thread and reports each stage to the activity through
 * applyCertificateResult. Code 0 goes out as progress before the request; 3, 4 or 5 goes out after
 * it, and the caught exception is passed only with 5. Cancellation is checked before the request
 * and in both main-thread callbacks.
 */
package net.renrira.smail.activity.setup;

import android.os.AsyncTask;

import net.renrira.smail.Account;
import net.renrira.smail.crypto.CertManager;

/**
 * Worker task that requests the certificate for the account's e-mail address
 * and reports the result to the {@link AccountSetupApplyingCertificate}
 * instance held by the {@link AccountSetupApplyingCertificate.TaskFragment}.
 */
class CertificateCheckTask extends AsyncTask<Void, Integer, Integer> {
    final AccountSetupApplyingCertificate.TaskFragment fragment;

    final Account account;

    /**
     * Set only when the request throws; onPostExecute reads it for result 5.
     */
    Exception exception;

    public CertificateCheckTask(AccountSetupApplyingCertificate.TaskFragment fragment, Account account) {
        super();

        this.fragment = fragment;
        this.account = account;
    }

    // Result codes: 0 = started, 3 = success, 4 = failed, 5 = error
    @Override
    protected Integer doInBackground(Void... params) {
        publishProgress(0);

        // A task cancelled at this point returns null. AsyncTask then calls onCancelled instead of
        // onPostExecute, so the null is never unboxed.
        if (isCancelled()) {
            return null;
        }

        try {
            if(CertManager.requestPkcs12Email(account.getEmail())){
                return 3;
            }else{
                return 4;
            }
        } catch (Exception e) {
            this.exception = e;
            return 5;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (isCancelled()) {
            return;
        }

        if (result == 3) {
            fragment.activity.applyCertificateResult(3, null);

        }  else if(result == 5){
            fragment.activity.applyCertificateResult(5, exception);

        }else {
            fragment.activity.applyCertificateResult(4, null);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (isCancelled()) {
            return;
        }

        // Forwards the published stage, 0 here, to the same handler that receives the final
        // result.
        fragment.activity.applyCertificateResult(values[0], null);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}

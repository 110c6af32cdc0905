/*
 * Checks in the background that a certificate can be fetched for each recipient address, then
 * decides on the UI thread whether sending goes ahead. On failure the background step stores an
 * error message naming the failed addresses on the compose screen and returns false. onPostExecute
 * closes the "waitingForSmime" progress dialog and then ends with onFinish(3), waits for
 * attachments still loading, or sends.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.renrira.smail.R;
import net.renrira.smail.crypto.CertManager;
import net.renrira.smail.fragment.ProgressDialogFragment;

class CertificateCheckTask extends AsyncTask<Void, Void, Boolean> {

    private String accountKey;
    private List<String> addresses;
    private boolean certCheckEnabled;
    final MessageCompose.TaskFragment fragment;

    public CertificateCheckTask(MessageCompose.TaskFragment certCheckTaskFragment, List addresss,
                                String accountKey, boolean certCheckEnabled_) {
        fragment = certCheckTaskFragment;
        addresses = addresss;
        this.accountKey = accountKey;
        certCheckEnabled = certCheckEnabled_;
    }

    /**
     * Does nothing when the fragment has no compose screen; a true result acts only when no other
     * action is pending.
     */
    protected void showCheckResult(Boolean result) {
        if (fragment.compose != null) {
            ProgressDialogFragment dlg = (ProgressDialogFragment) fragment.compose.
                    getFragmentManager().findFragmentByTag("waitingForSmime");
            if (dlg != null) {
                dlg.dismiss();
            }

            if (!result) {
                fragment.compose.onFinish(3);
            } else if (fragment.compose.pendingAction == PendingAction.NONE) {
                // Attachments still loading defer the send: pendingAction becomes SEND and a
                // waiting dialog is shown instead.
                if (fragment.compose.numAttachmentsLoading > 0) {
                    fragment.compose.pendingAction = PendingAction.SEND;
                    fragment.compose.showWaitingForAttachmentDialog();
                } else {
                    fragment.compose.performSend();
                }
            }
        }
    }

    protected void updateProgress(Void... values) {
        super.onProgressUpdate(values);
    }

    /**
     * With the check turned off, no certificates are fetched and the result is true.
     */
    protected Boolean checkCertificates(Void... params) {
        if (certCheckEnabled) {
            List<String> failedEmailAddr = new ArrayList<String>();
            Map<String, Boolean> resultMap = CertManager.fetchCertificates(addresses, accountKey);
            for (Map.Entry<String, Boolean> entry : resultMap.entrySet()) {
                if (!entry.getValue()) {
                    failedEmailAddr.add(entry.getKey());
                }
            }

            if (failedEmailAddr.size() > 0) {
                StringBuilder addrString = new StringBuilder();
                for (String addr: failedEmailAddr) {
                    // Each address is wrapped in quote marks and followed by a separator; the
                    // delete drops the final separator, so failures for a and b give both quoted
                    // with one separator between.
                    addrString.append('\u201c').append(addr).append('\u201d').append('\uFF0C');
                }
                addrString.delete(addrString.length()-1, addrString.length());
                if (fragment.compose != null) {
                    fragment.compose.certErrorMessage =
                            fragment.getString(R.string.message_compose_error_cert_notexist, addrString);
                }

                return false;
            }
        }

        return true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkCertificates(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showCheckResult(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        updateProgress(values);
    }
}

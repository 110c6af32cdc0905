/*
 * Verifies an account's server settings on a background thread and reacts on the main thread to an
 * authentication failure. doInBackground calls checkSettings, which first requires an available
 * network and then tests the incoming server, the outgoing server or both, as the flags select.
 * Each caught exception becomes an integer code, and onPostExecute hands that code to
 * handleResult. Only code 11 leads to action: with a saved password, the account is marked
 * password-invalid and saved, and a local broadcast carries its email. A null result means no
 * error was caught or the check was cancelled.
 */
package net.renrira.smail.imap.search;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.CertificateException2;
import net.renrira.smail.mail.InvalidConfigException;
import net.renrira.smail.mail.Transport;
import net.renrira.smail.messaging.MessagingController;

public class SettingsCheckTask extends AsyncTask {

    final Context context;
    final Application application;

    /**
     * Bit mask of CHECK_INCOMING and CHECK_OUTGOING; for example, 3 tests both servers, incoming
     * first.
     */
    final int flags;
    private static final int FLAG_SKIP = 4, RESULT_OK = 0;
    private static final int ERROR_STORE = 11;

    private static final int ERROR_CERTIFICATE_CAUSE = 12;
    private static final int ERROR_CERTIFICATE = 13;
    private static final int ERROR_NETWORK = 14;

    private int pendingFlags = 0;
    /**
     * Set bit by bit as each check passes: 1 after incoming, 2 after outgoing.
     */
    private int completedFlags = 0;

    public static final int CHECK_INCOMING = 1, CHECK_OUTGOING = 1 << 1;
    final Account account;
    private ServerType serverType;

    public SettingsCheckTask(Context context, Application application, int flags, Account account) {
        this.context = context;
        this.application = application;
        this.flags = flags;
        this.account = account;
    }

    /**
     * Returns null when every requested check passes or is skipped by cancellation; otherwise
     * returns the code chosen by the matching catch block.
     */
    protected Integer checkSettings(Void... params) {
        Integer resultInt = null;
        try {
            if (!NetworkHelper.isNetworkAvailable(this.application)) {
                // Thrown here so the no-network case lands in the InvalidConfigException handler
                // below and yields ERROR_NETWORK.
                throw new InvalidConfigException("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u540e\u91cd\u8bd5");
            }

            MessagingController controller = MessagingController.getInstance(this.application);

            if ((this.flags & CHECK_INCOMING) != 0) {
                if (isCancelled()) {
                    return resultInt;
                }
                this.serverType = ServerType.INCOMING;
                controller.checkServerSettings(this.context, this.account, this.serverType);
                // Reached only if checkServerSettings returned without throwing, so verified is
                // never set after a failed check.
                this.account.getRemoteStore().setVerified(true);
                this.completedFlags |= 1;
            }
            // If the task was cancelled after the incoming check, the outgoing check is skipped
            // and the result stays null.
            if (((this.flags & CHECK_OUTGOING) != 0) && (!isCancelled())) {
                this.serverType = ServerType.OUTGOING;
                controller.checkServerSettings(this.context, this.account, this.serverType);
                // Reconnect once to verify the outgoing server accepts a connection
                Transport transport = Transport.getInstance(this.account);
                transport.close();
                transport.open();
                transport.close();
                this.completedFlags |= (1 << 1);
            }

        } catch (AuthException afe) {
            Logger.e("secmail", "Error while testing settings afe", afe);
            // Equal to ERROR_STORE, the one code handleResult acts on.
            resultInt = 11;
        } catch (CertificateException2 cve) {
            Logger.e("secmail", "Error while testing settings cve", cve);
            // A failure that carries a certificate chain gives 12; one without a chain gives 13.
            resultInt = cve.getCertificateChain() != null ? ERROR_CERTIFICATE_CAUSE : ERROR_CERTIFICATE;
        } catch (InvalidConfigException ne) {
            Logger.e("secmail", "Error while testing settings ne", ne);
            resultInt = ERROR_NETWORK;
        } catch (Throwable t) {
            Logger.e("secmail", "Error while testing settings t", t);
            resultInt = ERROR_CERTIFICATE;
        }

        return resultInt;
    }

    protected void handleResult(Integer result) {
        // A null result, or a cancellation noticed after the work finished, leads to no action.
        if ((isCancelled()) || (result == null)) {
            return;
        }

        switch (result) {
            case ERROR_STORE:
                // Without a saved password there is nothing to invalidate, so the account is not
                // saved and no broadcast is sent.
                if (this.account.hasSavedPassword()) {
                    this.account.setPasswordInvalid(true);
                    this.account.save(AccountManager.getInstance(Secmail.getInstance()));
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(Secmail.getInstance());
                    Intent intent = new Intent("net.renrira.leidianmail.ACTION_PASSWORD_CHANGED");
                    intent.putExtra("email", this.account.getEmail());
                    broadcastManager.sendBroadcast(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // execute() hands an Object[] to this raw task, which cannot be cast to Void[].
        return checkSettings();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object o) {
        handleResult((Integer) o);
    }
}

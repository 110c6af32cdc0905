/*
 * Checks an account's server settings in the background and turns the outcome into dialogs and one
 * result for the host. onCreate looks up the account from the activity's setup data and starts a
 * CheckSettingsTask, which sets singleCheck, direction and checkedMask and calls
 * onCheckSettingsComplete with progress and results. Errors open an ErrorDialog or an
 * AcceptKeyDialog, and the progress dialog has a cancel button; these lead to onErrorDialogClosed,
 * startCheck or cancelCheck. Those methods, and a passed check, all end in finish, which closes
 * the dialog kept under TAG_DIALOG, pops the back stack and reports to the host.
 */
package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.api.ServerApi;
import net.renrira.smail.mail.CertificateException2;

/**
 * Headless fragment that checks the account's server settings with {@link CheckSettingsTask},
 * shows its progress and errors in dialogs, and reports the outcome to the host (the target
 * fragment or the activity) through {@link ProgressListener#onProgress}: 0 passed, 1 check
 * again, 2 failed (the settings need editing), 3 cancelled. The second argument is the mask of
 * the checks that passed (1 incoming, 2 outgoing).
 */
public class AccountCheckSettingsFragment extends Fragment {
    /**
     * First argument of ProgressListener.onProgress, picked by the callers of finish.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_RETRY = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_CANCELLED = 3;

    private static final String ARG_MODE = "mode";
    /**
     * One tag for whichever dialog is showing, so showDialog and finish can find it to replace or
     * close it.
     */
    private static final String TAG_DIALOG = "AccountCheckStgDialog";

    /** Set by the task: false when both servers are checked. */
    boolean singleCheck;
    /** The server being checked, set by the task before each check. */
    ServerType direction;
    /** Bit 1 incoming, bit 2 outgoing, for each check that passed. */
    int checkedMask;

    /**
     * Kept so cancelCheck can stop the check; it outlives configuration changes because the
     * fragment is retained.
     */
    private CheckSettingsTask task;
    private Account account;

    /**
     * @param mode bit 1 checks the incoming server, bit 2 the outgoing one.
     * @param target fragment to report to, or null to report to the activity.
     */
    public static AccountCheckSettingsFragment newInstance(int mode, Fragment target) {
        // The mode goes into the arguments for onCreate to read, and it is also used as the target
        // fragment's request code.
        AccountCheckSettingsFragment fragment = new AccountCheckSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        if (target != null) {
            fragment.setTargetFragment(target, mode);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the task, the account and the check fields outlive a configuration change; a
        // retained fragment is not created again, so the check is not restarted.
        setRetainInstance(true);
        // The host activity must implement SetupDataProvider, or this cast throws; the account
        // comes from the uuid in its setup data.
        SetupData data = ((SetupDataProvider) getActivity()).getData();
        account = AccountManager.getInstance(getActivity()).getAccount(data.getAccountUuid());
        int mode = getArguments().getInt(ARG_MODE);
        // The first message names the incoming server whenever bit 1 is set, so mode 3 starts with
        // the incoming text and mode 2 with the outgoing one.
        showDialog(CheckingDialog.newInstance(this,
                (mode & 1) != 0 ? R.string.account_setup_check_settings_check_incoming_msg
                        : R.string.account_setup_check_settings_check_outgoing_msg));
        task = new CheckSettingsTask(this, mode, account);
        task.execute();
    }

    /**
     * Called by the task with its progress (2 incoming, 3 outgoing) and its result: 4 passed, 11
     * authentication, 12 untrusted certificate, 13 server, 14 network, 6 other.
     */
    void onCheckSettingsComplete(int code, Throwable exception) {
        // Empty text instead of null when there is no exception or no message, so the format
        // strings below always get an argument.
        String reason = exception == null || exception.getMessage() == null ? "" : exception.getMessage();
        switch (code) {
            // Progress, not a result: only the message of the showing progress dialog changes, and
            // the check goes on.
            case 2:
            case 3:
                Fragment dialog = getFragmentManager().findFragmentByTag(TAG_DIALOG);
                // If the dialog under the tag is gone or is of another kind, the progress update
                // is dropped.
                if (dialog instanceof CheckingDialog) {
                    ((CheckingDialog) dialog).setMessage(getString(code == 2
                            ? R.string.account_setup_check_settings_check_incoming_msg
                            : R.string.account_setup_check_settings_check_outgoing_msg));
                }
                break;
            case 4:
                finish(RESULT_OK);
                break;
            case 11:
                showDialog(ErrorDialog.newInstance(this, code, getString(R.string.account_setup_failed_dlg_auth_title),
                        getString(R.string.account_setup_failed_dlg_auth_message_fmt, reason)));
                break;
            case 12:
                // Code 12 requires the exception to be a CertificateException2; its chain goes to
                // the dialog for the user to accept or reject.
                showDialog(AcceptKeyDialog.newInstance(this, reason,
                        ((CertificateException2) exception).getCertificateChain()));
                break;
            case 14:
                showDialog(ErrorDialog.newInstance(this, code,
                        getString(R.string.account_setup_failed_dlg_server_network_error_title), reason));
                break;
            // Code 13, code 6 and any unlisted code land here.
            default:
                String title;
                // Example: with both servers checked (singleCheck false) the general server title
                // is used. A single check names the failed server by direction, so mode 2 failing
                // gets the outgoing title.
                if (!singleCheck) {
                    title = getString(R.string.account_setup_failed_dlg_server_title);
                } else if (direction == ServerType.OUTGOING) {
                    title = getString(R.string.account_setup_check_settings_outgoing_fail);
                } else {
                    title = getString(R.string.account_setup_check_settings_incoming_fail);
                }
                showDialog(ErrorDialog.newInstance(this, code, title,
                        getString(R.string.account_setup_failed_dlg_server_message_fmt_short, reason)));
                break;
        }
    }

    /**
     * After the certificate dialog: an accepted certificate is trusted from now on (the failed
     * server's URI gets the scheme that takes any certificate) and the host checks again; a
     * rejected one fails the check.
     */
    void startCheck(boolean accepted, X509Certificate[] chain) {
        // A missing chain counts as a rejection. Only the URI of the server that failed, taken
        // from direction, is rewritten.
        if (accepted && chain != null) {
            if (direction == ServerType.OUTGOING) {
                account.setTransportUri(trustAnyCertificate(account.getTransportUri()));
            } else {
                account.setStoreUri(trustAnyCertificate(account.getStoreUri()));
            }
            // Saved before RESULT_RETRY is reported, so the stored account already holds the new
            // URI when the host is told to check again.
            account.save(AccountManager.getInstance(getActivity()));
            finish(RESULT_RETRY);
        } else {
            finish(RESULT_FAILED);
        }
    }

    private static String trustAnyCertificate(String uri) {
        int end = uri.indexOf("://");
        if (end > 0 && uri.charAt(end - 1) == '+') {
            return uri.substring(0, end - 1) + uri.substring(end);
        }
        return uri;
    }

    /** The cancel button of the progress dialog. */
    void cancelCheck() {
        // cancel(false) does not interrupt a check that is already running; the host gets
        // RESULT_CANCELLED at once, without waiting for the task.
        task.cancel(false);
        finish(RESULT_CANCELLED);
    }

    /**
     * @param editable true after a server or certificate error, whose settings need editing;
     *            after an authentication or network error the user only tries again.
     */
    void onErrorDialogClosed(boolean editable) {
        // Editable errors report a failure; the others count as cancelled.
        finish(editable ? RESULT_FAILED : RESULT_CANCELLED);
    }

    /**
     * Replaces the dialog under TAG_DIALOG by dismissing the old one first.
     * dismissAllowingStateLoss does not throw when a task callback arrives after the activity has
     * saved its state.
     */
    private void showDialog(DialogFragment dialog) {
        FragmentManager fm = getFragmentManager();
        Fragment old = fm.findFragmentByTag(TAG_DIALOG);
        if (old instanceof DialogFragment) {
            ((DialogFragment) old).dismissAllowingStateLoss();
        }
        dialog.show(fm, TAG_DIALOG);
    }

    /**
     * Ends the check: closes the dialog, removes this fragment's back stack entry and reports the
     * result with the mask of the checks that passed.
     */
    private void finish(int result) {
        FragmentManager fm = getFragmentManager();
        Fragment dialog = fm.findFragmentByTag(TAG_DIALOG);
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
        Fragment target = getTargetFragment();
        // A target fragment that implements ProgressListener gets the report; otherwise the
        // activity must implement it, or the cast throws.
        ProgressListener listener = target instanceof ProgressListener
                ? (ProgressListener) target : (ProgressListener) getActivity();
        // popBackStack only schedules the pop, so the listener below runs before the entry is
        // actually removed.
        fm.popBackStack();
        listener.onProgress(result, checkedMask);
    }

    /**
     * Progress dialog shown while the check runs; its cancel button stops the check.
     */
    public static class CheckingDialog extends DialogFragment {
        private static final String ARG_MESSAGE = "message";

        static CheckingDialog newInstance(AccountCheckSettingsFragment target, int messageId) {
            CheckingDialog dialog = new CheckingDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_MESSAGE, messageId);
            dialog.setArguments(args);
            // The check fragment is made the target, so it can be found from this dialog.
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable, so back presses and outside touches leave it open; the negative
            // button is its only way to stop the check.
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            // The starting message comes from the resource id in the arguments; texts set later
            // through setMessage are not stored there.
            dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE)));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    new CheckingDialogClickListener(this));
            return dialog;
        }

        void setMessage(String message) {
            ProgressDialog dialog = (ProgressDialog) getDialog();
            // getDialog is null before onCreateDialog has run or after the dialog is gone, and the
            // update is then skipped.
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }
    }

    /**
     * Shows why the check failed; closing it ends the check.
     */
    public static class ErrorDialog extends DialogFragment {
        private static final String ARG_CODE = "code";
        private static final String ARG_TITLE = "title";
        private static final String ARG_MESSAGE = "message";

        static ErrorDialog newInstance(AccountCheckSettingsFragment target, int code, String title, String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_CODE, code);
            args.putString(ARG_TITLE, title);
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Not cancelable: the positive button is the only way out, and its listener receives
            // the error code and the check fragment.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getArguments().getString(ARG_TITLE))
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(R.string.confirm, new ErrorDialogClickListener(this,
                            getArguments().getInt(ARG_CODE), (AccountCheckSettingsFragment) getTargetFragment()))
                    .create();
        }
    }

    /**
     * Asks whether to trust a server certificate that could not be verified.
     */
    public static class AcceptKeyDialog extends DialogFragment {
        private static final String ARG_REASON = "reason";

        /** The server's certificate chain. */
        X509Certificate[] data;

        static AcceptKeyDialog newInstance(AccountCheckSettingsFragment target, String reason, X509Certificate[] chain) {
            AcceptKeyDialog dialog = new AcceptKeyDialog();
            Bundle args = new Bundle();
            args.putString(ARG_REASON, reason);
            dialog.setArguments(args);
            dialog.data = chain;
            dialog.setTargetFragment(target, 0);
            return dialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained so data is still set when onCreateDialog runs again after a configuration
            // change.
            setRetainInstance(true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            StringBuilder chainInfo = new StringBuilder();
            // One block per certificate in the chain: subject, issuer, fingerprint, then a blank
            // line.
            for (X509Certificate certificate : data) {
                chainInfo.append(certificate.getSubjectDN()).append('\n')
                        .append(certificate.getIssuerDN()).append('\n')
                        .append(fingerprint(certificate)).append("\n\n");
            }
            AccountCheckSettingsFragment fragment = (AccountCheckSettingsFragment) getTargetFragment();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.account_setup_failed_dlg_invalid_certificate_title)
                    .setMessage(getString(R.string.account_setup_failed_dlg_certificate_message_fmt,
                            getArguments().getString(ARG_REASON)) + "\n\n" + chainInfo)
                    .setPositiveButton(R.string.account_setup_failed_dlg_invalid_certificate_accept,
                            new AcceptKeyListener(this, fragment))
                    .setNegativeButton(R.string.account_setup_failed_dlg_invalid_certificate_reject,
                            new RejectKeyListener(this, fragment))
                    .create();
        }

        /**
         * SHA-1 over the certificate's encoded form, turned to text by ServerApi.toHex and
         * upper-cased. It returns an empty string when either the digest or the encoding fails, so
         * the dialog still shows.
         */
        private static String fingerprint(X509Certificate certificate) {
            try {
                return ServerApi.toHex(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()))
                        .toUpperCase(Locale.US);
            } catch (NoSuchAlgorithmException e) {
                return "";
            } catch (CertificateEncodingException e) {
                return "";
            }
        }
    }
}

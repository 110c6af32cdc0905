/*
 * Lets the user edit an existing account's incoming (POP3 or IMAP) and outgoing SMTP server
 * settings, and checks both before saving. onCreate binds the views and fills them from the
 * account's stored store and transport URIs. Tapping done validates the form, writes a new store
 * URI and adds a check fragment. The fragment's result arrives in onProgress: success moves on to
 * the outgoing check, and a second success saves and finishes. The checkRequested flag tells
 * onProgress which round is running, and each round keeps the previous URI so a failed check can
 * put it back.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.EmailValidator;
import net.renrira.smail.R;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.ConnectionSecurity;
import net.renrira.smail.mail.SmtpTransport;
import net.renrira.smail.mail.store.ImapStoreSettings;
import net.renrira.smail.view.ToastHelper;

public class MailboxServerSetupActivity extends AccountSetupActivity
        implements ProgressListener {

    private static final String EXTRA_ACCOUNT = "uuid";
    
    private EditText incomingPort;
    private EditText outgoingServerAddress;
    /**
     * URI the account held before the incoming round replaced it; onProgress restores it on
     * failure or on an unrecognised result.
     */
    private String originalIncomingUri;
    /**
     * URI the account held before the outgoing round replaced it; onProgress restores it the same
     * way.
     */
    private String originalOutgoingUri;
    /**
     * True during the incoming round. It is set in onCreate and on each done tap, and cleared once
     * the incoming check succeeds.
     */
    private boolean checkRequested;
    private Account account;
    private EditText incomingServerAddress;
    private EditText outgoingUsername;
    private EditText incomingUsername;
    private EditText incomingPassword;
    private EditText outgoingPassword;
    /**
     * Chooses pop3Ports over imapPorts and decides whether saveSettings writes the delete policy;
     * loadIncomingSettings sets it false for IMAP.
     */
    private boolean isPop3Incoming = true;
    private CheckBox incomingEncryptCheckBox;
    private CheckBox outgoingEncryptCheckBox;
    private View incomingEncryptSection;
    private TextView incomingServerLabel;
    /**
     * Set to true only from the stored connection security; it seeds the checkbox and the default
     * port during loading.
     */
    private boolean incomingSecure = false;
    private boolean outgoingSecure = false;
    private Spinner deletePolicySpinner;
    private View deletePolicySection;
    /**
     * Type string from the decoded store URI, such as "POP3" or "IMAP". It is reused when the new
     * store URI is built, so the type is kept.
     */
    private String incomingStoreType;
    private EditText outgoingPort;
    /**
     * IMAP folder prefix carried from the stored settings into the rebuilt store URI as the
     * "pathPrefix" extra.
     */
    private String pathPrefix;
    EmailValidator helper = new EmailValidator();
    
    /**
     * Needs the account UUID, which onCreate uses to look up the account.
     */
    public static void launch(Context context, String accountUuid) {
        Intent intent = new Intent(context, MailboxServerSetupActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    /**
     * Used for any decode, parse or URI-building failure, with the exception message put into the
     * bad-URI text.
     */
    private void showError(Exception e) {
        String errorMesg = getString(R.string.account_setup_bad_uri, e.getMessage());
        ToastHelper.getInstance(this).showLongToast(errorMesg);
    }

    /**
     * In the inherited port arrays, index 0 is the plain port and index 1 the encrypted one; for
     * example, an IMAP account with encryption on gets imapPorts[1]. Whatever port the user typed
     * is replaced.
     */
    void updateIncomingPort(boolean isEncrypt) {
        if (isEncrypt) {
            if (isPop3Incoming) {
                incomingPort.setText(Integer.toString(pop3Ports[1]));
            } else {
                incomingPort.setText(Integer.toString(imapPorts[1]));
            }
        } else {
            if (isPop3Incoming) {
                incomingPort.setText(Integer.toString(pop3Ports[0]));
            } else {
                incomingPort.setText(Integer.toString(imapPorts[0]));
            }
        }

    }

    /**
     * Both sections must pass before the incoming check starts, because the outgoing check follows
     * on its own once the incoming one succeeds.
     */
    private void validateIncoming() {

        if (isInputValid()) {
            checkIncomingSettings();
        } else {
            ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.setup_mailbox_server_setup_error);
        }
    }

    /**
     * Same index rule as updateIncomingPort: smtpPorts[0] is used when plain and smtpPorts[1] when
     * encrypted.
     */
    final void updateOutgoingPort(boolean isEncrypt) {
        if (isEncrypt) {
            outgoingPort.setText(Integer.toString(smtpPorts[1]));
        } else {
            outgoingPort.setText(Integer.toString(smtpPorts[0]));
        }
    }
    
    /**
     * Decodes the account's store URI into the incoming fields and builds the delete-policy
     * spinner, whose two positions stand for policy values 0 and 2.
     */
    private void loadIncomingSettings() {
        try {
            AccountInfo inSettings = AccountInfoReader.decodeStoreUri(account.getStoreUri());
            incomingUsername.setText(inSettings.username);
            incomingPassword.setText(inSettings.password);
            incomingStoreType = inSettings.type;
            SpinnerItem[] spinnerItems = new SpinnerItem[] {
                    new SpinnerItem(0, getString(R.string.account_setup_incoming_delete_policy_never_label)),
                    new SpinnerItem(2, getString(R.string.account_setup_incoming_delete_policy_delete_label)),
            };
            ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this,
                    android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            deletePolicySpinner.setAdapter(adapter);
            if ("POP3".equals(incomingStoreType)) {
                incomingServerLabel.setText(R.string.account_setup_incoming_pop_server_label);
                isPop3Incoming = true;
                incomingServerAddress.setText(inSettings.host);
                // Policy 2 selects position 1; any other value leaves position 0 selected.
                if (account.getDeletePolicy() == 2) {
                    deletePolicySpinner.setSelection(1);
                }
            } else if ("IMAP".equals(inSettings.type)) {
                isPop3Incoming = false;
                incomingServerLabel.setText(R.string.account_setup_incoming_imap_server_label);
                // Relies on the decoder returning ImapStoreSettings for IMAP URIs. Any other
                // subclass throws ClassCastException into the catch below.
                ImapStoreSettings settings = (ImapStoreSettings) inSettings;
                if (settings.pathPrefix != null) {
                    pathPrefix = settings.pathPrefix;
                }
                incomingServerAddress.setText(inSettings.host);
                // IMAP offers no delete-policy choice here, and saveSettings skips the policy for
                // it as well.
                deletePolicySection.setVisibility(View.GONE);
            } else if ("EAS".equals(inSettings.type)) {

            } else {
                throw new Exception("Unknown account type: " + inSettings.type);
            }

            if (inSettings.connectionSecurity != ConnectionSecurity.NONE) {
                incomingSecure = true;
            } 
            incomingEncryptCheckBox.setChecked(incomingSecure);
            // The default port goes in first so that an explicit stored port overrides it; -1
            // means the URI had no port. For example, a decoded 993 replaces the default.
            updateIncomingPort(incomingSecure);
            if (inSettings.port != -1) {
                incomingPort.setText(Integer.toString(inSettings.port));
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Mirrors loadIncomingSettings for the SMTP transport URI, without the type or delete-policy
     * steps.
     */
    private void loadOutgoingSettings() {
        try {
            AccountInfo outSettings = SmtpTransport.decodeTransportUri(account.getTransportUri());
            outgoingServerAddress.setText(outSettings.host);
            outgoingUsername.setText(outSettings.username);
            outgoingPassword.setText(outSettings.password);

            if (outSettings.connectionSecurity != ConnectionSecurity.NONE) {
                outgoingSecure = true;
            } 
            outgoingEncryptCheckBox.setChecked(outgoingSecure);
            updateOutgoingPort(outgoingSecure);
            if (outSettings.port != -1) {
                outgoingPort.setText(Integer.toString(outSettings.port));
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Position 0 maps to policy 0 and any other position to 2, matching the spinner items. The
     * checks already replaced the account's URIs, so this step only persists them.
     */
    private void saveSettings() {
        if (isPop3Incoming) {
            if (deletePolicySpinner.getSelectedItemPosition() == 0) {
                account.setDeletePolicy(0);
            } else {
                account.setDeletePolicy(2);
            }
        }
        account.save(AccountManager.getInstance(this));
        String successMessage = getString(R.string.account_setup_server_success);
        
        ToastHelper.getInstance(this).showLongToast(successMessage);
    }
    
    /**
     * Builds an AccountInfo from the incoming fields, turns it into a store URI and sets it on the
     * account before the check fragment runs, so the check uses the edited values. Mode 1 marks
     * the incoming round.
     */
    private void checkIncomingSettings() {
        Map<String, String> extra = null;
        try {
            // The checkbox picks an entry of the inherited securityTypes array through
            // getSecurityOffset.
            ConnectionSecurity securityType = securityTypes[getSecurityOffset(incomingEncryptCheckBox.isChecked())];
            String username = incomingUsername.getText().toString().trim();
            String password = incomingPassword.getText().toString();
            String host = incomingServerAddress.getText().toString();
            // A non-numeric port throws NumberFormatException into the catch, which shows the
            // error and starts no check.
            int port = Integer.parseInt(incomingPort.getText().toString());

            // Only IMAP gets the extras map; for POP3, extra stays null.
            if ("IMAP".equals(incomingStoreType)) {
                
                extra = new HashMap<String, String>();
                extra.put("autoDetectNamespace",
                        Boolean.toString(true));
                extra.put("pathPrefix", pathPrefix);
            }

            account.setServerAddress(host, port, ServerType.INCOMING);
            AccountInfo inServer = new AccountInfo(incomingStoreType, host, port, 
                    securityType, "PLAIN", username, password, extra);

            // Captured before setStoreUri so that onProgress can restore it.
            originalIncomingUri = account.getStoreUri();
            String incomingUri = AccountInfoReader.createStoreUri(inServer);
            account.setStoreUri(incomingUri);
            AccountCheckSettingsFragment checkerFragment = AccountCheckSettingsFragment
                    .newInstance(1, null);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The fragment is added without a view under a fixed tag and pushed onto the back
            // stack, so Back pops it.
            transaction.add(checkerFragment, "AccountCheckStgFrag");
            transaction.addToBackStack("back");
            transaction.commit();
        }  catch (Exception e) {
            showError(e);
        }

    }

    private void checkOutgoingSettings() {
        int securityTypeIndex = getSecurityOffset(outgoingEncryptCheckBox.isChecked());
        String authType = "PLAIN";
        String username = null;
        String password = null;
        try {
            username = URLEncoder.encode(outgoingUsername.getText().toString().trim(), "UTF-8");
            password = URLEncoder.encode(outgoingPassword.getText().toString(), "UTF-8");
            String uriUsername = username;
            String uriPassword = password + ":" + authType;
                String userInfo = uriUsername + ":" + uriPassword;
                String host = outgoingServerAddress.getText().toString();
                int port = Integer.parseInt(outgoingPort.getText().toString());
                // The scheme comes from the inherited smtpSchemes array at the same security
                // offset the checkbox chose.
                URI uri = new URI(smtpSchemes[securityTypeIndex], userInfo, host, port, null,
                        null, null);
                account.setServerAddress(host, port, ServerType.OUTGOING);
                // The old transport URI is kept so onProgress can restore it.
                originalOutgoingUri = account.getTransportUri();
                String transportUri = uri.toString();
                account.setTransportUri(transportUri);
                
                AccountCheckSettingsFragment checkerFragment = AccountCheckSettingsFragment
                        .newInstance(2, null);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(checkerFragment, "AccountCheckStgFrag");
                transaction.addToBackStack("back");
                transaction.commit();
    
        } catch (UnsupportedEncodingException enc) {
            // This really shouldn't happen since the encoding is hardcoded to UTF-8
            Logger.e("secmail", "Couldn't urlencode username or password.", enc);
        } catch (Exception e) {
            showError(e);
        }

    }

    /**
     * Requires non-empty usernames and passwords in both sections, while TaskCanceller helpers
     * check the host and port fields. Short-circuiting stops at the first failing field in each
     * section.
     */
    private boolean isInputValid() {
        boolean isInDataOk;
        boolean isOutDataOk;
        isInDataOk = !TextUtils.isEmpty(incomingUsername.getText())
                && !TextUtils.isEmpty(incomingPassword.getText())
                && TaskCanceller.isViewUrlValid(incomingServerAddress)
                && TaskCanceller.isValidPort(incomingPort);
        isOutDataOk = !TextUtils.isEmpty(outgoingUsername.getText())
                && !TextUtils.isEmpty(outgoingPassword.getText())
                && TaskCanceller.isViewUrlValid(outgoingServerAddress)
                && TaskCanceller.isValidPort(outgoingPort);
        return isInDataOk && isOutDataOk;
    }
    
    /**
     * result 0 completes the round and 1 starts the same check again. 2 restores the old URI and
     * shows an error, and any other value restores silently. checkedMask is unused.
     */
    @Override
    public void onProgress(int result, int checkedMask) {
        // Rounds are told apart by checkRequested, not by the mode the fragment was created with.
        if (checkRequested) {
            // incoming check round
            switch (result) {
            case AccountCheckSettingsFragment.RESULT_OK:
                if (account != null) {
                    // Clearing the flag first makes the next onProgress call count as the outgoing
                    // round.
                    checkRequested = false;
                    String oldEmailAddress = account.getEmail();
                    String newEmailAddress = oldEmailAddress;
                    account.setEmail(newEmailAddress);
                    checkOutgoingSettings();
                }
                break;
            // Retry adds a fresh mode-1 fragment and leaves in place the URI set by
            // checkIncomingSettings.
            case AccountCheckSettingsFragment.RESULT_RETRY:
                AccountCheckSettingsFragment checkerFragment = AccountCheckSettingsFragment
                        .newInstance(1, null);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(checkerFragment, "AccountCheckStgFrag");
                transaction.addToBackStack("back");
                transaction.commit();
                break;
            case AccountCheckSettingsFragment.RESULT_FAILED:
                account.setStoreUri(originalIncomingUri);
                FragmentManager fm = getFragmentManager();
                // The tag lookup stops a second error dialog stacking up on a repeated failure.
                if (fm.findFragmentByTag(ServerErrorDialog.TAG) == null) {
                    ServerErrorDialog serverErrorDialog = ServerErrorDialog.newInstance(this,
                            getString(R.string.account_setup_check_settings_incoming_fail),
                            getString(R.string.account_setup_check_settings_incoming_fail_msg));
                    fm.beginTransaction().add(serverErrorDialog, ServerErrorDialog.TAG).commit();
                }
                break;
            default:
                account.setStoreUri(originalIncomingUri);
                break;
            }
            
            return;
        } else {
            // outgoing check round
            switch (result) {
            case AccountCheckSettingsFragment.RESULT_OK:
                if (account != null) {
                    String oldEmailAddress = account.getEmail();
                    String newEmailAddress = oldEmailAddress;
                    account.setEmail(newEmailAddress);
                    saveSettings();
                    // Finishes only after saving, so the stored account holds both checked URIs.
                    finish();
                }
                break;
            case AccountCheckSettingsFragment.RESULT_RETRY:
                AccountCheckSettingsFragment checkerFragment = AccountCheckSettingsFragment
                        .newInstance(2, null);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(checkerFragment, "AccountCheckStgFrag");
                transaction.addToBackStack("back");
                transaction.commit();
                break;
            case AccountCheckSettingsFragment.RESULT_FAILED:
                account.setTransportUri(originalOutgoingUri);
                FragmentManager fm = getFragmentManager();
                if (fm.findFragmentByTag(ServerErrorDialog.TAG) == null) {
                    ServerErrorDialog serverErrorDialog = ServerErrorDialog
                            .newInstance(this,
                                    getString(R.string.account_setup_check_settings_outgoing_fail),
                                    getString(R.string.account_setup_check_settings_outgoing_fail_msg));
                    fm.beginTransaction().add(serverErrorDialog, ServerErrorDialog.TAG).commit();
                }
                break;
            default:
                account.setTransportUri(originalOutgoingUri);
                break;
            }
        }
        
    }

    /**
     * Activity.onBackPressed may only pop a check fragment off the back stack; the finish call
     * closes the screen in either case.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    /**
     * Keeps its title and message in fragment arguments, which the framework keeps when it
     * recreates the fragment, so onCreateDialog reads them back from there.
     */
    public static class ServerErrorDialog extends DialogFragment {
        public static final String TAG = "ServerErrorDialog";
        public static final String ARG_TITLE = "title";
        public static final String ARG_CONTENT = "content";
        
        public static ServerErrorDialog newInstance(Context context, String title,
                String content) {
            ServerErrorDialog errorDialog = new ServerErrorDialog();
            Bundle args = new Bundle(2);
            args.putString(ARG_TITLE, title);
            args.putString(ARG_CONTENT, content);
            errorDialog.setArguments(args);
            return errorDialog;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Activity activity = getActivity();
            Bundle args = getArguments();
            String title = args.getString(ARG_TITLE);
            String content = args.getString(ARG_CONTENT);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title).setMessage(content).setCancelable(true)
                    .setPositiveButton(getString(R.string.okay_action), null);

            return builder.create();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox_server_setup);
        incomingServerLabel = (TextView)findViewById(R.id.in_server__address_label);
        incomingServerAddress = (EditText) findViewById(R.id.in_server_address);
        incomingUsername = (EditText) findViewById(R.id.in_username);
        incomingPassword = (EditText) findViewById(R.id.in_passwd);
    
        incomingPort = (EditText) findViewById(R.id.in_port);
        deletePolicySpinner = (Spinner) findViewById(R.id.account_delete_policy);
        deletePolicySection = (View) findViewById(R.id.account_delete_policy_section);
        incomingEncryptSection = (View) findViewById(R.id.in_encrypt_checkbox_section);
        incomingEncryptCheckBox = (CheckBox) findViewById(R.id.in_encrypt_checkbox);
        incomingEncryptCheckBox.setOnCheckedChangeListener(new ServerSslToggleListener(this));
        
        outgoingServerAddress = (EditText) findViewById(R.id.out_server_address);
        outgoingUsername = (EditText) findViewById(R.id.out_username);
        outgoingPassword = (EditText) findViewById(R.id.out_passwd);
        
        outgoingPort = (EditText) findViewById(R.id.out_port);
        outgoingEncryptCheckBox = (CheckBox) findViewById(R.id.out_encrypt_checkbox);
        outgoingEncryptCheckBox.setOnCheckedChangeListener(new ServerToggleListener(this));

        Intent intent = getIntent();
        String accountUuid = intent.getStringExtra(EXTRA_ACCOUNT);
        AccountManager userManager = AccountManager.getInstance(this);
        account = userManager.getAccount(accountUuid);
        // Reset before loading so that an IMAP URI without a prefix leaves an empty string, not
        // null, for the rebuilt URI.
        pathPrefix = "";
        loadIncomingSettings();
        loadOutgoingSettings();

        setTitle(getResources().getString(R.string.setup_title_server_setup));
        setupData.setAccountUuid(account.getUuid());

        // Takes the text after the '@' of the account email as the domain, so the email must
        // contain '@'.
        String host = account.getEmail().split("@")[1].trim();
        setupData.setDomain(host);
        // The first done tap starts with the incoming round.
        checkRequested = true;
        
        // A locked configuration greys out host, port, username and encryption for both servers;
        // the passwords stay editable.
        if (account.isServerConfigLocked()) {
            incomingServerAddress.setEnabled(false);
            incomingServerAddress.setTextColor(getResources().getColor(R.color.text_color_gray));
            incomingPort.setEnabled(false);
            incomingPort.setTextColor(getResources().getColor(R.color.text_color_gray));
            incomingUsername.setEnabled(false);
            incomingUsername.setTextColor(getResources().getColor(R.color.text_color_gray));
            incomingEncryptCheckBox.setEnabled(false);
            
            outgoingServerAddress.setEnabled(false);
            outgoingServerAddress.setTextColor(getResources().getColor(R.color.text_color_gray));
            outgoingPort.setEnabled(false);
            outgoingPort.setTextColor(getResources().getColor(R.color.text_color_gray));
            outgoingUsername.setEnabled(false);
            outgoingUsername.setTextColor(getResources().getColor(R.color.text_color_gray));
            outgoingEncryptCheckBox.setEnabled(false);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case R.id.action_done:
            // Set again because an earlier run may have stopped after the incoming round, with the
            // flag already cleared.
            this.checkRequested = true;
            // Hiding the soft keyboard needs the focused view's window token; with nothing
            // focused, this step is skipped.
            View v = getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);    
            }
            validateIncoming();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}

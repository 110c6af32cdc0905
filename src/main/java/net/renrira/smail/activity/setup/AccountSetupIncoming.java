/*
 * Shows and applies the incoming IMAP or POP3 server settings of the account being set up.
 * onCreate decodes the account's store URI for the type and credentials, adjusts labels, path
 * prefix and default host to the type, and lets the SSL box drive the port. Text watchers keep
 * Next enabled only while user, password, server and port pass their checks. Next writes a new
 * store URI and server address into the account, then adds the check fragment, whose outcome
 * arrives in onProgress and leads to the outgoing server screen or a retry.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.view.ToastHelper;

/**
 * Settings screen for the incoming (IMAP or POP3) server; the type comes from the scheme of the
 * account's store URI. Next checks the server and goes on to the outgoing server.
 */
public class AccountSetupIncoming extends AccountSetupActivity implements View.OnClickListener, TextWatcher,
        ProgressListener {

    private Account account;
    /** "IMAP" or "POP3". */
    private String storeType;
    private EditText usernameField;
    private EditText passwordField;
    private EditText serverField;
    private EditText portField;
    private EditText pathPrefixField;
    CheckBox encryptCheckBox;
    private Button nextButton;
    /** The security type choice; the SSL check box holds it. */
    final IncomingServerConfig serverConfig = new IncomingServerConfig(this);

    public static void launch(Activity activity, SetupData setupData) {
        Intent i = new Intent(activity, AccountSetupIncoming.class);
        i.putExtra("net.renrira.leidianmail.setupdata", setupData);
        if (Secmail.isLiteMode()) {
            activity.startActivity(i);
        } else {
            ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeCustomAnimation(activity,
                    R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secmail_account_setup_incoming);
        setTitle(getResources().getString(R.string.server_in_setup));

        // setupData must carry the UUID of the account made by the login screen; this object is
        // updated and read by every step.
        account = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());
        usernameField = (EditText) findViewById(R.id.account_username);
        passwordField = (EditText) findViewById(R.id.account_password);
        serverField = (EditText) findViewById(R.id.account_server);
        portField = (EditText) findViewById(R.id.account_port);
        pathPrefixField = (EditText) findViewById(R.id.imap_path_prefix);
        encryptCheckBox = (CheckBox) findViewById(R.id.encrypt_checkbox);
        nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        try {
            // When the store URI cannot be decoded, a toast shows the reason, the screen falls
            // back to IMAP and user and password stay empty.
            AccountInfo info = AccountInfoReader.decodeStoreUri(account.getStoreUri());
            storeType = info.type;
            usernameField.setText(info.username);
            passwordField.setText(info.password);
        } catch (IllegalArgumentException e) {
            ToastHelper.getInstance(this).showLongToast(getString(R.string.account_setup_bad_uri, e.getMessage()));
            storeType = "IMAP";
        }
        // Any type other than "IMAP" is treated as POP3 for the label, the hidden path prefix and
        // the default host.
        boolean imap = "IMAP".equals(storeType);
        ((TextView) findViewById(R.id.account_server_label)).setText(imap
                ? R.string.account_setup_incoming_imap_server_label : R.string.account_setup_incoming_pop_server_label);
        findViewById(R.id.imap_path_prefix_section).setVisibility(imap ? View.VISIBLE : View.GONE);
        String server = AccountConfigLookup.findServerInXml(this, setupData.getDomain(), imap ? "imap" : "pop3");
        // Without a lookup result the host is guessed: for example.com, imap.example.com for IMAP
        // or pop.example.com for POP3.
        serverField.setText(server != null ? server : (imap ? "imap." : "pop.") + setupData.getDomain());

        encryptCheckBox.setOnCheckedChangeListener(new IncomingCheckChangeListener(this));
        encryptCheckBox.setChecked(true);
        // Called directly because setChecked(true) notifies the listener only on a change; this
        // way the port is set even when the box was already checked.
        onCheckChanged(true);

        // Watchers are added after the prefilled text is in place, and the button state is then
        // computed once for that initial text.
        usernameField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);
        serverField.addTextChangedListener(this);
        portField.addTextChangedListener(this);
        updateNextButtonState();
    }

    /** The SSL check box: the port follows it. */
    void onCheckChanged(boolean isSecure) {
        int[] ports = "IMAP".equals(storeType) ? imapPorts : pop3Ports;
        // Index 1 holds the SSL port and index 0 the plain one; this overwrites any port typed
        // before the box was toggled.
        portField.setText(Integer.toString(ports[isSecure ? 1 : 0]));
    }

    private void updateNextButtonState() {
        // onClick parses the port with Integer.parseInt and relies on this gate to allow Next only
        // with a port that passed isValidPort.
        nextButton.setEnabled(!TextUtils.isEmpty(usernameField.getText())
                && !TextUtils.isEmpty(passwordField.getText())
                && TaskCanceller.isViewUrlValid(serverField)
                && TaskCanceller.isValidPort(portField));
    }

    @Override
    public void onClick(View v) {
        String host = serverField.getText().toString().trim();
        int port = Integer.parseInt(portField.getText().toString());
        // Only IMAP passes extra settings, the trimmed path prefix; for POP3 the map stays null.
        Map<String, String> extra = null;
        if ("IMAP".equals(storeType)) {
            extra = new HashMap<String, String>();
            extra.put("pathPrefix", pathPrefixField.getText().toString().trim());
        }
        // The username and host are trimmed but the password is kept as typed; authentication is
        // always "PLAIN" and the SSL box picks the security type.
        AccountInfo settings = new AccountInfo(storeType, host, port,
                securityTypes[getSecurityOffset(encryptCheckBox.isChecked())], "PLAIN",
                usernameField.getText().toString().trim(), passwordField.getText().toString(), extra);
        // The host and port are stored on the account as well as inside the new store URI.
        account.setServerAddress(host, port, ServerType.INCOMING);
        account.setStoreUri(AccountInfoReader.createStoreUri(settings));
        startCheck();
    }

    private void startCheck() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(AccountCheckSettingsFragment.newInstance(1, null), "AccountCheckStgFrag");
        transaction.addToBackStack("back");
        transaction.commit();
    }

    /** The outcome of the incoming check: passed goes on to the outgoing server. */
    @Override
    public void onProgress(int result, int checkedMask) {
        // Any other result leaves the form open for editing.
        if (result == AccountCheckSettingsFragment.RESULT_OK) {
            AccountSetupOutgoing.start(this, setupData);
        } else if (result == AccountCheckSettingsFragment.RESULT_RETRY) {
            startCheck();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit of a watched field re-evaluates whether Next is enabled.
        updateNextButtonState();
    }
}

/*
 * Fills the form from the account's decoded store URI and sync window. On Save it records the
 * account's current store URI, transport URI and sync window, writes the form into the account
 * with applyExchangeServer, and adds an AccountCheckSettingsFragment. The check reports back
 * through onProgress: success saves the account and closes the screen, retry runs the check again,
 * and any other result restores the recorded values without saving. Because the snapshot is taken
 * on each Save, onProgress assumes a Save on this screen came before it.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;


import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.ConnectionSecurity;
import net.renrira.smail.view.ToastHelper;

/**
 * Edits the Exchange ActiveSync settings of an existing account: user, password, server, SSL
 * (optionally taking any certificate) and how far back mail is synced. Saving checks the server
 * first; a failed check puts the old settings back.
 */
public class MailboxExchangeSetupActivity extends AccountSetupActivity implements ProgressListener {
    /**
     * Intent extra holding the account UUID; onCreate looks the account up by it.
     */
    private static final String EXTRA_ACCOUNT = "uuid";

    /** The sync window spinner; its items are SpinnerItems whose values are the sync window codes. */
    Spinner typeSpinner;
    /** The sync window code picked. */
    String selectedType;
    /** Settings that only apply with SSL. */
    View securityLayout;

    private Account account;
    private EditText usernameField;
    private EditText passwordField;
    private EditText serverField;
    private CheckBox encryptCheckBox;
    private CheckBox acceptCertificateCheckBox;
    /**
     * Values from just before the current save attempt, written back if the check fails.
     */
    private String originalStoreUri;
    private String originalTransportUri;
    private String originalSyncWindow;

    public static void launch(Context context, String accountUuid) {
        Intent intent = new Intent(context, MailboxExchangeSetupActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mailbox_exchange_setup);
        setTitle(R.string.exchange_server_setup);
        // Not checked for null: the UUID passed to launch must belong to an existing account.
        account = AccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        setupData.setAccountUuid(account.getUuid());
        usernameField = (EditText) findViewById(R.id.account_username);
        passwordField = (EditText) findViewById(R.id.account_password);
        serverField = (EditText) findViewById(R.id.account_server);
        encryptCheckBox = (CheckBox) findViewById(R.id.encrypt_checkbox);
        acceptCertificateCheckBox = (CheckBox) findViewById(R.id.cert_checkbox);
        securityLayout = findViewById(R.id.accept_cert_layout);
        typeSpinner = (Spinner) findViewById(R.id.eas_time_limit);

        AccountInfo info = AccountInfoReader.decodeStoreUri(account.getStoreUri());
        usernameField.setText(info.username);
        passwordField.setText(info.password);
        // A port of -1 means no port is set, so only the host is shown; host "mail.example.com"
        // with port 443 shows "mail.example.com:443".
        serverField.setText(info.port == -1 ? info.host : info.host + ":" + info.port);

        setSyncWindowItems(typeSpinner);
        typeSpinner.setOnItemSelectedListener(new ExchangeTypeSelectListener(this));
        // An account with no sync window code starts with code "3" selected.
        selectedType = account.getSyncWindowCode() != null ? account.getSyncWindowCode() : "3";
        SpinnerItem.selectItem(typeSpinner, selectedType);

        // Attached before the initial setChecked so it also sees the loaded state; setChecked only
        // notifies when the state changes, so the visibility line below sets it explicitly as
        // well.
        encryptCheckBox.setOnCheckedChangeListener(new SecurityToggleListener(this));
        encryptCheckBox.setChecked(info.connectionSecurity != ConnectionSecurity.NONE);
        securityLayout.setVisibility(encryptCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        // SSL_TLS_OPTIONAL is the security value shown as the accept-any-certificate box.
        acceptCertificateCheckBox.setChecked(info.connectionSecurity == ConnectionSecurity.SSL_TLS_OPTIONAL);

        // A locked server config still leaves the password, the certificate box and the sync
        // window editable.
        if (account.isServerConfigLocked()) {
            usernameField.setEnabled(false);
            serverField.setEnabled(false);
            encryptCheckBox.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        // Snapshot taken before the form is applied, so a failed check can put these values back.
        originalStoreUri = account.getStoreUri();
        originalTransportUri = account.getTransportUri();
        originalSyncWindow = account.getSyncWindowCode();
        // From here the account object holds the form's values; this screen calls save only after
        // a passing check.
        applyExchangeServer(account, serverField.getText().toString(), encryptCheckBox.isChecked(),
                acceptCertificateCheckBox.isChecked(), usernameField.getText().toString(),
                passwordField.getText().toString(), selectedType);
        startCheck();
        return true;
    }

    private void startCheck() {
        // Added to the back stack, so Back removes the check fragment and returns to the form.
        getFragmentManager().beginTransaction().add(AccountCheckSettingsFragment.newInstance(1, null),
                "AccountCheckStgFrag").addToBackStack("back").commit();
    }

    /** The outcome of the check: passed saves and closes, failed puts the old settings back. */
    @Override
    public void onProgress(int result, int checkedMask) {
        if (result == AccountCheckSettingsFragment.RESULT_OK) {
            // The only path in this screen that saves the account.
            account.save(AccountManager.getInstance(this));
            ToastHelper.getInstance(this).showLongToast(getString(R.string.account_setup_server_success));
            finish();
        } else if (result == AccountCheckSettingsFragment.RESULT_RETRY) {
            // Retries with the values already applied; the snapshot and the account are not
            // touched again.
            startCheck();
        } else {
            // Rolls back the account object only; the screen stays open with the form as typed, so
            // the user can correct it and save again.
            account.setStoreUri(originalStoreUri);
            account.setTransportUri(originalTransportUri);
            account.setSyncWindowCode(originalSyncWindow);
        }
    }
}

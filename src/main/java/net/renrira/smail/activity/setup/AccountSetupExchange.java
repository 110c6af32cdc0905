/*
 * Shows and applies the Exchange ActiveSync settings of the account being set up. onCreate
 * prefills user and password from the account's store URI and the server from the domain's
 * configuration lookup, with a host-name fallback. Next hands every field and the sync window code
 * kept by the spinner listener to applyExchangeServer, then adds the check fragment. The check's
 * outcome comes back through onProgress: passed marks the account complete, saves it and opens the
 * account name screen, and retry adds the check again.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;


import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;

/**
 * Settings screen for an Exchange ActiveSync server: user, password, server, SSL (optionally
 * taking any certificate) and how far back mail is synced. Exchange has no separate outgoing
 * server, so a passed check leads to the account name.
 */
public class AccountSetupExchange extends AccountSetupActivity implements View.OnClickListener, ProgressListener {

    /** The sync window spinner; its items are SpinnerItems whose values are the sync window codes. */
    Spinner spinner;
    /** The sync window code picked. */
    String selectedValue;
    /** Settings that only apply with SSL. */
    View optionalSettingsView;

    private Account account;
    private EditText usernameField;
    private EditText passwordField;
    private EditText serverField;
    private CheckBox encryptCheckBox;
    private CheckBox acceptCertificateCheckBox;

    public static void launch(Activity activity, SetupData setupData) {
        Intent i = new Intent(activity, AccountSetupExchange.class);
        i.putExtra("net.renrira.leidianmail.setupdata", setupData);
        // In lite mode the screen opens plainly, without the slide-in animation.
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
        setContentView(R.layout.secmail_account_setup_exchange);
        setTitle(getResources().getString(R.string.exchange_server_setup));

        // setupData must carry the UUID of the account being set up; every later step reads and
        // writes this one Account object.
        account = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());
        usernameField = (EditText) findViewById(R.id.account_username);
        passwordField = (EditText) findViewById(R.id.account_password);
        serverField = (EditText) findViewById(R.id.account_server);
        encryptCheckBox = (CheckBox) findViewById(R.id.encrypt_checkbox);
        acceptCertificateCheckBox = (CheckBox) findViewById(R.id.cert_checkbox);
        optionalSettingsView = findViewById(R.id.accept_cert_layout);
        spinner = (Spinner) findViewById(R.id.eas_time_limit);
        findViewById(R.id.next).setOnClickListener(this);

        AccountInfo info = AccountInfoReader.decodeStoreUri(account.getStoreUri());
        usernameField.setText(info.username);
        passwordField.setText(info.password);
        String server = AccountConfigLookup.findServerInXml(this, setupData.getDomain(), "eas");
        // When the lookup finds no "eas" server, the host is guessed from the domain: for
        // example.com the field shows mail.example.com.
        serverField.setText(server != null ? server : "mail." + setupData.getDomain());

        setSyncWindowItems(spinner);
        // The listener keeps selectedValue in step with the spinner, so onClick sends whatever was
        // picked last.
        spinner.setOnItemSelectedListener(new ExchangeServerSelectListener(this));
        selectedValue = "3";
        // Starts from code "3" and moves the spinner to the item holding that value, so field and
        // spinner agree before any pick.
        SpinnerItem.selectItem(spinner, selectedValue);

        // Attached before setChecked(true) so that, when the box starts unchecked, checking it
        // reaches the listener and the SSL-only settings follow the initial state.
        encryptCheckBox.setOnCheckedChangeListener(new ExchangeVisibilityListener(this));
        encryptCheckBox.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        // Reads every field at click time; the certificate box is passed even when SSL is off and
        // its row is hidden.
        applyExchangeServer(account, serverField.getText().toString(), encryptCheckBox.isChecked(),
                acceptCertificateCheckBox.isChecked(), usernameField.getText().toString(),
                passwordField.getText().toString(), selectedValue);
        startCheck();
    }

    private void startCheck() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Mode 1 with no extra argument; the fragment reports back through onProgress.
        transaction.add(AccountCheckSettingsFragment.newInstance(1, null), "AccountCheckStgFrag");
        // On the back stack, so Back removes the check and leaves the user on this form.
        transaction.addToBackStack("back");
        transaction.commit();
    }

    /** The outcome of the check: passed finishes the setup with the account name. */
    @Override
    public void onProgress(int result, int checkedMask) {
        // Any other result leaves the form open for editing.
        if (result == AccountCheckSettingsFragment.RESULT_OK) {
            account.setSetupComplete(true);
            // Clears the setup-running flag before the account is saved and the name screen opens.
            Secmail.setAccountSetupRunning(false);
            account.save(AccountManager.getInstance(this));
            AccountSetupNames.start(this, setupData);
        } else if (result == AccountCheckSettingsFragment.RESULT_RETRY) {
            startCheck();
        }
    }
}

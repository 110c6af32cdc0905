/*
 * Base for the setup screens. It carries one SetupData across launches and restarts, reading it
 * from saved state or intent extras in onCreate and writing it back in onSaveInstanceState.
 * Subclasses therefore find a non-null setupData once their call to super.onCreate returns. It
 * also holds shared port, security and scheme tables, fills the sync window spinner and writes an
 * Exchange server into an account.
 */
package net.renrira.smail.activity.setup;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.net.URI;

import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.ConnectionSecurity;

public class AccountSetupActivity extends K9Activity implements SetupDataProvider {

    /**
     * Each port list holds the plain port first and the SSL port second.
     */
    protected static final int[] pop3Ports = { 110, 995 };
    protected static final int[] imapPorts = { 143, 993 };
    protected static final int[] smtpPorts = { 25, 465 };

    protected static final ConnectionSecurity[] securityTypes = {
            ConnectionSecurity.NONE, ConnectionSecurity.SSL_TLS_OPTIONAL,
            ConnectionSecurity.SSL_TLS_REQUIRED, ConnectionSecurity.STARTTLS_OPTIONAL,
            ConnectionSecurity.STARTTLS_REQUIRED
    };

    protected static final String[] smtpSchemes = {
            "smtp", "smtp+ssl", "smtp+ssl+", "smtp+tls", "smtp+tls+"
    };

    protected SetupData setupData;
    protected Secmail app2;

    /**
     * Yields 2 when TLS is required and 0 otherwise; in securityTypes index 2 is SSL_TLS_REQUIRED
     * and index 0 is NONE.
     */
    protected int getSecurityOffset(boolean requireTLS) {
        return requireTLS ? 2 : 0;
    }

    @Override
    public void setData(SetupData setupData) {
        this.setupData = setupData;
    }

    @Override
    public SetupData getData() {
        return setupData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Saved state wins over intent extras, so a recreated screen keeps its current data rather
        // than what it was first launched with.
        if (savedInstanceState != null) {
            setupData = savedInstanceState.getParcelable("net.renrira.leidianmail.setupdata");
        } else {
            // Take the setup data passed in by the launching activity
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                try {
                    // A failing unparcel is only logged; setupData stays null and is replaced
                    // below.
                    setupData = (SetupData) extras.getParcelable("net.renrira.leidianmail.setupdata");
                } catch (Exception e) {
                    Logger.e("secmail", "获取Setup Data失败：" + e);
                }
            }
        }
        // Guarantees a non-null setupData, empty when neither source supplied one.
        if (setupData == null){
            setupData = new SetupData();
        }

        app2 = (Secmail) getApplication();

        // Called last, so setupData and app2 are ready before the parent's creation and before
        // subclass code that runs after its own super call.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key the launchers and onCreate use, so the data survives recreation.
        outState.putParcelable("net.renrira.leidianmail.setupdata", setupData);
    }


    /** Fills an Exchange sync window spinner; the items' values are the sync window codes. */
    protected void setSyncWindowItems(Spinner spinner) {
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item,
                new SpinnerItem[] {
                        new SpinnerItem("1", getString(R.string.account_settings_message_age_1)),
                        new SpinnerItem("3", getString(R.string.account_settings_message_age_7)),
                        new SpinnerItem("4", getString(R.string.account_settings_message_age_14)),
                        new SpinnerItem("5", getString(R.string.account_settings_message_age_1_month)),
                        new SpinnerItem("6", getString(R.string.account_settings_message_age_3_months)) });
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Writes an Exchange account's server: the server text is "host" or "host:port"; with SSL an
     * accepted certificate means SSL_TLS_OPTIONAL. The transport URI is the store URI.
     */
    protected static void applyExchangeServer(Account account, String serverText, boolean ssl, boolean acceptCertificate,
            String username, String password, String syncWindow) {
        ConnectionSecurity security = ConnectionSecurity.NONE;
        if (ssl) {
            security = acceptCertificate ? ConnectionSecurity.SSL_TLS_OPTIONAL : ConnectionSecurity.SSL_TLS_REQUIRED;
        }
        URI server = URI.create("eas://" + serverText.trim());
        String host = server.getHost();
        AccountInfo settings = new AccountInfo("EAS", host, server.getPort(), security, "PLAIN", username.trim(),
                password, null);
        account.setServerAddress(host, server.getPort(), ServerType.INCOMING);
        account.setStoreUri(AccountInfoReader.createStoreUri(settings));
        // Read back after the line above, so the transport URI copies the store URI just built.
        account.setTransportUri(account.getStoreUri());
        account.setSyncWindowCode(syncWindow);
    }
}

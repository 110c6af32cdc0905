/*
 * Lets the user pick POP3, IMAP or Exchange for an account that already has a store URI, and
 * rewrites that URI's scheme before opening the next setup screen. launch passes the SetupData in
 * the intent. onCreate finds the account by the UUID in that data and wires the three buttons to
 * onClick. Each button keeps the current URI's user info, host and port and swaps the scheme. It
 * then hands the same SetupData to either the incoming-server or the Exchange screen.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import java.net.URI;
import java.net.URISyntaxException;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.view.ToastHelper;

/**
 * Prompts the user to select an incoming server type (IMAP, POP3 or Exchange).
 * The scheme of the account's store URI is rewritten to match the selection
 * before moving on to the matching server setup screen.
 */
public class AccountSetupAccountType extends AccountSetupActivity implements View.OnClickListener {

    /**
     * Found in onCreate from setupData's account UUID; null when no account matches, which onClick
     * checks first.
     */
    private Account mAccount;

    public static void launch(Activity activity, SetupData data) {
        Intent i = new Intent(activity, AccountSetupAccountType.class);
        i.putExtra("net.renrira.leidianmail.setupdata", data);
        // In lite mode the screen opens without the slide animation.
        if (Secmail.isLiteMode()) {
            activity.startActivity(i);
        } else {
            ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeCustomAnimation(activity,
                    R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        }
    }

    @Override
    public void onClick(View view) {
        // Without an account or a non-empty store URI there is nothing to rewrite, so the user is
        // told to go back and no screen opens.
        if (mAccount == null || mAccount.getStoreUri() == null || mAccount.getStoreUri().isEmpty()) {
            ToastHelper.getInstance(this).showShortToast(getResources().getString(R.string.please_return_and_enter_account));
            return;
        }
        switch (view.getId()) {
        case R.id.account_type_pop3:

            try {
                URI orgURI = new URI(mAccount.getStoreUri());
                URI newUri = new URI("pop3", orgURI.getUserInfo(), orgURI.getHost(), orgURI.getPort(), null, null, null);
                mAccount.setStoreUri(newUri.toString());
            } catch (URISyntaxException e) {
                // An unparsable URI is left unchanged and the next screen still opens.
                e.printStackTrace();
            }

            AccountSetupIncoming.launch(this, setupData);

            break;
        case R.id.account_type_imap:
            URI orgURI;

            try {
                orgURI = new URI(mAccount.getStoreUri());
                URI newUri = new URI("imap", orgURI.getUserInfo(), orgURI.getHost(), orgURI.getPort(), null, null, null);
                mAccount.setStoreUri(newUri.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            AccountSetupIncoming.launch(this, setupData);
            break;
        case R.id.account_type_exchange:

            orgURI = null;
            try {
                orgURI = new URI(mAccount.getStoreUri());
                // Same rewrite with the eas scheme, but this case goes to the Exchange screen.
                URI newUri = new URI("eas", orgURI.getUserInfo(), orgURI.getHost(), orgURI.getPort(), null, null, null);
                mAccount.setStoreUri(newUri.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            AccountSetupExchange.launch(this, setupData);
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccount = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());
        setTitle(getResources().getString(R.string.server_type_setup));
        setContentView(R.layout.secmail_account_setup_account_type);
        findViewById(R.id.account_type_pop3).setOnClickListener(this);
        findViewById(R.id.account_type_imap).setOnClickListener(this);
        findViewById(R.id.account_type_exchange).setOnClickListener(this);

    }

}

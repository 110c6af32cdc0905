/*
 * Fills a text field with the account's signature, or with the default signature string, then on
 * the save action queues SignatureSaveRunnable, shows a confirmation toast and closes. The account
 * comes from the uuid extra that launch sets. saveSignature writes the value back to the account
 * and persists it in one call.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.view.ToastHelper;

/**
 * Edits the signature appended to the account's new mail; without one the app's default signature
 * is shown.
 */
public class PersonalSignatureSetupActivity extends K9Activity {
    private static final String EXTRA_ACCOUNT = "uuid";

    EditText signatureInput;
    private Account account;

    public static void launch(Context context, String accountUuid) {
        Intent intent = new Intent(context, PersonalSignatureSetupActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_signature_setup);
        setTitle(R.string.setup_title_signature);
        account = AccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        signatureInput = (EditText) findViewById(R.id.mail_personalsignature);
        // Only null falls back to the default text; an empty stored signature shows an empty
        // field.
        signatureInput.setText(account.getSignature() != null ? account.getSignature()
                : getString(R.string.default_signature));
    }

    /** Stores the signature with the account; runs off the UI thread. */
    void saveSignature(String signature) {
        account.setSignature(signature);
        // The account is saved right after the change, so the new signature is persisted within
        // the same call.
        account.save(AccountManager.getInstance(this));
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
        // The runnable gets the activity rather than the text. The toast and finish follow at
        // once, before the save has necessarily run.
        NetworkHelper.execute(new SignatureSaveRunnable(this));
        ToastHelper.getInstance(this).showShortToastResId(R.string.setup_signature_change);
        finish();
        return true;
    }
}

/*
 * Final setup screen, where the user names the new account. start looks up the account by the UUID
 * in the setup data, asks MessagingController to list its folders and sync its inbox, refreshes
 * services, then opens this screen with the setup data as an extra. The screen slides in unless
 * lite mode is on. onCreate loads the same account and pre-fills its current name, and
 * saveNameAndFinish stores a non-empty name before handing over to the account list.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.method.TextKeyListener;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.AccountListActivity;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.messaging.MessagingController;

public class AccountSetupNames extends AccountSetupActivity {

    private EditText accountNameField;
    private Button nextButton;
    private Account account;

    public static void start(Activity activity, SetupData setupData) {
        // An account must exist for this UUID, because its inbox folder name picks the mailbox to
        // sync.
        Account account = AccountManager.getInstance(activity).getAccount(setupData.getAccountUuid());

        MessagingController.getInstance(activity.getApplication()).listFolders(account, true, null);
        MessagingController.getInstance(activity.getApplication()).synchronizeMailbox(account, account.getInboxFolderName(), null, null);

        Secmail.updateServices(activity);
        Intent i = new Intent(activity, AccountSetupNames.class);
        // AccountSetupOutgoing uses the same extra key to pass setup data between screens.
        i.putExtra("net.renrira.leidianmail.setupdata", setupData);
        if (Secmail.isLiteMode()) {
            activity.startActivity(i);
        } else {
            ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
        }
    }

    @Override
    public void onBackPressed() {
        // Back is disabled: the user has to finish the account setup.
    }

    /**
     * A blank field leaves the stored name unchanged. Either way the add-account list is launched
     * and this screen finishes.
     */
    protected void saveNameAndFinish() {
        if (!StringUtils.isEmpty(accountNameField.getText().toString())) {
            account.setName(accountNameField.getText().toString());
            account.save(AccountManager.getInstance(this));
        }
        AccountListActivity.launchAddAccount(this);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.secmail_account_setup_names);

        accountNameField = (EditText)findViewById(R.id.account_name);
        nextButton = (Button)findViewById(R.id.next);
        nextButton.setOnClickListener(new NamesNextClickListener(this));
        this.setTitle(getResources().getString(R.string.setup_title_name));
        // With autotext off and Capitalize.WORDS, the first letter of each typed word is
        // upper-cased, so "work mail" becomes "Work Mail".
        accountNameField.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.WORDS));

        // setupData is read only after super.onCreate has run.
        account = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());
        // Only an existing name is pre-filled, and the user can replace it.
        if (account.getName() != null) {
            accountNameField.setText(account.getName());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the screen without saving the typed name.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the account's current name in a text field. On the save action it hands the trimmed text
 * to NicknameSaveRunnable through NetworkHelper, then closes without waiting. The account is
 * looked up by the uuid extra that launch puts in the intent.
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

/**
 * Edits the name shown as the sender of the account's mail; saving stores it in the background
 * and closes the screen.
 */
public class NicknameSetupActivity extends K9Activity {
    /**
     * The same key is written in launch and read in onCreate, so the two must agree.
     */
    private static final String EXTRA_ACCOUNT = "uuid";

    Account account;
    private EditText nicknameInput;

    public static void launch(Context context, String accountUuid) {
        Intent intent = new Intent(context, NicknameSetupActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_nickname);
        setTitle(R.string.setup_title_change_name);
        account = AccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        nicknameInput = (EditText) findViewById(R.id.et_nickname);
        nicknameInput.setText(account.getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than the save action falls through to the default handling.
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        // Surrounding whitespace is removed before saving. The screen finishes right after
        // queueing the runnable, so the save can complete after the screen is gone.
        NetworkHelper.execute(new NicknameSaveRunnable(this, nicknameInput.getText().toString().trim()));
        finish();
        return true;
    }
}

/*
 * Lists every account's address as a single-choice list with the current default account checked,
 * and records the tapped row's account UUID in selectedAccountUuid. Taps only record the choice.
 * DefaultAccountUpdater applies it from onPause, so it runs whenever the screen goes to the
 * background.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;

/**
 * Picks the default account among the accounts; the choice is stored when the screen is left.
 */
public class DefaultAccountSetupActivity extends K9Activity implements AdapterView.OnItemClickListener {

    /** The account picked, or null while the user has not picked one. */
    String selectedAccountUuid;
    /**
     * Kept in the same order as the list rows, so a clicked position indexes straight into this
     * array.
     */
    private Account[] accounts;

    public static void start(Context context) {
        context.startActivity(new Intent(context, DefaultAccountSetupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_default_account);
        setTitle(R.string.setup_title_default_account);
        AccountManager manager = AccountManager.getInstance(this);
        accounts = manager.getAccounts();
        String[] emails = new String[accounts.length];
        // Stays 0 when no account is the default, so the first row is then the checked one.
        int checked = 0;
        for (int i = 0; i < accounts.length; i++) {
            emails[i] = accounts[i].getEmail();
            // Compares references, so only the same instance the manager returns as default counts
            // as a match.
            if (accounts[i] == manager.getDefaultAccount()) {
                checked = i;
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, emails));
        list.setItemChecked(checked, true);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position comes from the adapter built from this same array, so it is always in
        // range.
        selectedAccountUuid = accounts[position].getUuid();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, whether or not the user tapped a row.
        new DefaultAccountUpdater(this).run();
    }
}

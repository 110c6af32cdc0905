package net.renrira.smail.activity;

import android.view.View;
import android.widget.AdapterView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;

/**
 * Switches the compose account to the one picked in the spinner, looked up by uuid.
 */
class AccountSpinnerListener implements AdapterView.OnItemSelectedListener {
    final String accounts[];
    final MessageCompose compose;

    AccountSpinnerListener(MessageCompose messagecompose, String as[]) {
        compose = messagecompose;
        accounts = as;
    }

    public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
        // Spinner position i must index the same accounts array that filled the spinner.
        Account account = AccountManager.getInstance(compose).getAccount(accounts[i]);
        compose.setAccount(account);
    }

    public void onNothingSelected(AdapterView adapterview) {
    }
}

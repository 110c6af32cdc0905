/*
 * Checks off the main thread whether the entered address is already handled, then picks the next
 * setup step on the main thread. A found address deletes the pending account passed in and shows a
 * duplicate dialog. Otherwise it adds a settings-check fragment when check is set, or moves on to
 * the account type screen. mContext must be an Activity, as the last branch casts it.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.util.TaskCanceller;

/**
 * @see AccountSetupLogin
 */
class DuplicateAccountCheckTask extends AsyncTask<Void, Void, String> {
    final AccountSetupLogin login;
    private final Context mContext;
    private final String mEmail;
    private final boolean mCheck;
    private Account mAccount;

    public DuplicateAccountCheckTask(AccountSetupLogin login, Context context, String email, boolean check, Account account) {
        this.login = login;
        mContext = context;
        mEmail = email;
        mCheck = check;
        mAccount = account;
    }

    @Override
    protected String doInBackground(Void... params) {
        return queryAccount(params);
    }

    @Override
    protected void onPostExecute(String emailAddress) {
        handleQueryResult(emailAddress);
    }

    protected String queryAccount(Void... params) {
        // returns a String email address if we already handle this account
        return TaskCanceller.checkAccountActive(mContext, mEmail);
    }

    protected void handleQueryResult(String emailAddress) {
        if (emailAddress != null) {
            AccountManager manager = AccountManager.getInstance(mContext);
            // The account removed is mAccount, not the one that matches emailAddress.
            manager.deleteAccount(mAccount);

            // Found a matching account, show it to the user
            DuplicateAccountDialogFragment d = DuplicateAccountDialogFragment.newInstance(emailAddress);
            d.show(login.getFragmentManager(), "DuplicateAccountDialogFragment");
        } else if (mCheck) {
            // check the settings before creating the account
            FragmentTransaction t = login.getFragmentManager().beginTransaction();
            // Added without a view container and pushed on the back stack as "back", so pressing
            // Back pops it.
            AccountCheckSettingsFragment mCheckFragment = AccountCheckSettingsFragment.newInstance(3, null);
            t.add(mCheckFragment, "AccountCheckStgFrag");
            t.addToBackStack("back");
            t.commit();
        } else {
            // Uses login.pendingAccount here, not mAccount.
            AccountSetupAccountType.launch((Activity) mContext, login.pendingAccount);
        }
    }
}

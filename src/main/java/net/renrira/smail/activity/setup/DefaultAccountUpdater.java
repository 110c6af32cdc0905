package net.renrira.smail.activity.setup;

import net.renrira.smail.AccountManager;

/**
 * Update the AccountManager with the new default account if it has changed.
 */
class DefaultAccountUpdater implements Runnable {
    final DefaultAccountSetupActivity activity;

    DefaultAccountUpdater(DefaultAccountSetupActivity defaultAccountSetupActivity) {
        activity = defaultAccountSetupActivity;
    }

    @Override
    public void run() {
        AccountManager amgr = AccountManager.getInstance(activity);
        // User changed the account, so update our default
        if (activity.selectedAccountUuid != null
                && !activity.selectedAccountUuid.equals(amgr.getDefaultAccount().getUuid())) {
            amgr.setDefaultAccount(amgr.getAccount(activity.selectedAccountUuid));
        }
    }
}

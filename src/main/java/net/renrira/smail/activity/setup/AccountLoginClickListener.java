/*
 * Resets AccountSetupLogin.lastCheckTime to zero before each launchTianjiIfNeeded call, so every
 * tap on an account's login entry starts from a cleared check time.
 */
package net.renrira.smail.activity.setup;

import android.view.View;

class AccountLoginClickListener implements View.OnClickListener {
	final MainSetupActivity activity;
	final String account;
	
	AccountLoginClickListener(MainSetupActivity activity, String account) {
		this.activity = activity;
		this.account = account;
	}
	
	@Override
	public void onClick(View v) {
		AccountSetupLogin.lastCheckTime = 0L;
		AccountSetupLogin.launchTianjiIfNeeded(activity, account);
	}
}

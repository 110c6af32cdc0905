/*
 * Applies the settingValues entry at the stored index to every account and saves each one, then
 * refreshes the activity's views and updates services.
 */
package net.renrira.smail.activity.setup;

import net.renrira.smail.Secmail;
import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;

class ApplySettingRunnable implements Runnable {
	final MainSetupActivity activity;
	final int index;
		
	ApplySettingRunnable(MainSetupActivity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	@Override
	public void run() {
		final Account[] accounts = AccountManager.getInstance(activity).getAccounts(); //获取所有的邮件账号
		for (final Account account : accounts) {
			//更新设置配置信息并保存
			account.applySetting(activity.settingValues[index]);
			account.save(AccountManager.getInstance(activity));
		}
		
		// runOnUiThread runs the refresh at once if already on the UI thread and otherwise queues
		// it there, since refreshViews touches views.
		activity.runOnUiThread(new RefreshRunnable(this));
		Secmail.updateServices(activity);
	}
}

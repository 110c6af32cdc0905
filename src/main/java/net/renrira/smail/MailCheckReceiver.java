package net.renrira.smail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.renrira.smail.mail.ProviderRegistry;
import net.renrira.smail.messaging.MessagingController;

/**
 * The automatic mail check that Secmail.updateServices arms: takes over a changed
 * device-management configuration, then syncs the inbox and the alarm folders of every account
 * that is checked automatically; new mail there raises the controller's notification.
 */
public class MailCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AccountManager manager = AccountManager.getInstance(context);
		ProviderRegistry.applyChangedConfigs(manager);
		MessagingController controller = MessagingController.getInstance(context);
		for (Account account : manager.getAccounts()) {
			if (account.getAutomaticCheckIntervalMinutes() > 0) {
				controller.synchronizeMailbox(account, account.getInboxFolderName(), null, null);
				for (String folder : account.getAlarmFolders()) {
					controller.synchronizeMailbox(account, folder, null, null);
				}
			}
		}
	}
}

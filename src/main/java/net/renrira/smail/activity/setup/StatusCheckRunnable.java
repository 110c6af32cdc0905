package net.renrira.smail.activity.setup;

import net.renrira.smail.helper.StringUtils;

/**
 * 线程：在后台检查账户的昵称，并在主线程更新页面上的布局显示
 */
class StatusCheckRunnable implements Runnable {
	final MailboxSetupActivity activity;

	StatusCheckRunnable(final MailboxSetupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The empty placeholder is shown when the nickname is empty.
		final boolean nicknameEmpty = StringUtils.isEmpty(activity.account.getName());
		// View updates must run on the UI thread, so the result is posted back there.
		activity.runOnUiThread(new StatusUpdateRunnable(this, nicknameEmpty));
	}
}

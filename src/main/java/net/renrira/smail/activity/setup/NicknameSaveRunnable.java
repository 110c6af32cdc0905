/*
 * Saves a new nickname to the activity's account only when it differs from the current name.
 */
package net.renrira.smail.activity.setup;

import net.renrira.smail.AccountManager;
import net.renrira.smail.helper.StringUtils;

class NicknameSaveRunnable implements Runnable {
	final NicknameSetupActivity activity;
	final String nickname;

	NicknameSaveRunnable(NicknameSetupActivity activity, String nickname) {
		this.activity = activity;
		this.nickname = nickname;
	}

	@Override
	public void run() {
		final String oldNickname = activity.account.getName();
		if (!nickname.equals(oldNickname)) {
			activity.account.setName(nickname);
			// An empty nickname is still stored but leaves the default-nickname flag unchanged; a
			// non-empty one turns that flag off.
			if (!StringUtils.isEmpty(nickname)) {
				activity.account.setUseDefaultNickname(false);
			}
			activity.account.save(AccountManager.getInstance(activity));
		}
	}
}

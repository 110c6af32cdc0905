/*
 * Background step that turns off the nickname prompt on the compose screen's account and saves the
 * account through the AccountManager, leaving the name as it was.
 */
package net.renrira.smail.activity;

import net.renrira.smail.AccountManager;

class ClearNicknameTask implements Runnable {
    final ComposeNicknameListener owner;

    ClearNicknameTask(ComposeNicknameListener nicknamedialoglistener) {
        this.owner = nicknamedialoglistener;
    }

    public void run() {
        this.owner.compose.account.setAskNickname(false);
        this.owner.compose.account.save(AccountManager.getInstance(this.owner.compose));
    }
}

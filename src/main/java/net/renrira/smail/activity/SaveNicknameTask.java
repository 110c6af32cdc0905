/*
 * Sets the entered nickname as the compose account's name, turns off the nickname prompt and saves
 * the account through the AccountManager. It does what ClearNicknameTask does, plus the name
 * change.
 */
package net.renrira.smail.activity;

import net.renrira.smail.AccountManager;

class SaveNicknameTask implements Runnable {
    final String nickname;
    final ComposeNicknameListener owner;

    SaveNicknameTask(ComposeNicknameListener nicknamedialoglistener, String s) {
        this.owner = nicknamedialoglistener;
        this.nickname = s;
    }

    public void run() {
        this.owner.compose.account.setName(this.nickname);
        this.owner.compose.account.setAskNickname(false);
        this.owner.compose.account.save(AccountManager.getInstance(this.owner.compose));
    }
}

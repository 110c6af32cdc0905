package net.renrira.smail.activity;

/**
 * Stops further nickname prompts without changing the nickname.
 */
class ClearNicknameTask implements Runnable {
    final ComposeNicknameListener owner;

    ClearNicknameTask(ComposeNicknameListener nicknamedialoglistener) {
        this.owner = nicknamedialoglistener;
    }

    public void run() {
        this.owner.compose.account.setAskNickname(false);
        this.owner.compose.account.save(this.owner.compose);
    }
}

/*
 * Relays message-loading events to the compose screen, ignoring any event whose uid differs from
 * the message the screen refers to. A loaded body is stored as the source message and processed on
 * the UI thread by BodyLoadedRunnable. Start and finish are posted to the screen's handler as
 * messages 1 and 2. When a uid changes, the stored reference and source message follow it, so
 * later events still match.
 */
package net.renrira.smail.activity;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.messaging.MessageCallback;

/**
 * 加载邮件监听
 *
 */
class MessageLoadCallback extends MessageCallback {

	final MessageCompose compose;

	MessageLoadCallback(MessageCompose compose) {
		this.compose = compose;
	}

	@Override
	public void loadMessageForViewBodyAvailable(Account account, String folder,
												String uid, final MailMessage message) {
		// A null reference makes every load event return early.
		if (compose.messageReference == null || !compose.messageReference.uid.equals(uid)) {
			return;
		}

		compose.sourceMessage = message;
		compose.runOnUiThread(new BodyLoadedRunnable(this, message));

		super.loadMessageForViewBodyAvailable(account, folder, uid, message);
	}

	@Override
	public void loadMessageForViewFailed(Account account, String folder,
			String uid, Throwable t) {
		super.loadMessageForViewFailed(account, folder, uid, t);
	}

	@Override
	public void loadMessageForViewFinished(Account account, String folder,
			String uid, MailMessage message) {
		if (compose.messageReference == null || !compose.messageReference.uid.equals(uid)) {
			return;
		}
		compose.handler.sendEmptyMessage(2);
		super.loadMessageForViewFinished(account, folder, uid, message);
	}

	@Override
	public void loadMessageForViewStarted(Account account, String folder,
			String uid) {
		if (compose.messageReference == null || !compose.messageReference.uid.equals(uid)) {
			return;
		}
		compose.handler.sendEmptyMessage(1);

		super.loadMessageForViewStarted(account, folder, uid);
	}

	@Override
	public void messageUidChanged(Account account, String folder, String uid,
			String newUid) {
		if (compose.messageReference != null) {
			Account currentAccount = AccountManager.getInstance(compose).getAccount(
					compose.messageReference.accountUuid);
			String currentFolder = compose.messageReference.folderName;
			String currentUid = compose.messageReference.uid;

			// Only a change in the same account and folder is applied; e.g. uid 5 renamed to 9
			// updates a reference holding 5, so events for 9 pass the filter afterwards.
			if (account.equals(currentAccount)
					&& folder.equals(currentFolder)) {
				if (uid.equals(currentUid)) {
					compose.messageReference.uid = newUid;
				}
				if (compose.sourceMessage != null
						&& uid.equals(compose.sourceMessage.getUid())) {
					compose.sourceMessage.setUid(newUid);
				}
			}
		}
		super.messageUidChanged(account, folder, uid, newUid);
	}

}

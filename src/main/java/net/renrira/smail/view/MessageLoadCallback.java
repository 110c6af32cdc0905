/*
 * Receives message-load and decrypt events for a SingleMessageView and ignores any that come after
 * the view is detached. It also ignores events whose account, folder or uid differ from the view's
 * messageReference. Accepted events are turned into runnables posted through webListener, so the
 * view changes run there rather than in the caller. Load start hides the loading state, and
 * body-available stores the message and its size. Load finish shows the body, and load failure
 * resets the controls and shows a toast. A decrypt failure shows a toast, and a finished decrypt
 * does nothing after its checks.
 */
package net.renrira.smail.view;

import net.renrira.smail.Account;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.messaging.MessageCallback;

class MessageLoadCallback extends MessageCallback {
	final SingleMessageView messageView;

	MessageLoadCallback(SingleMessageView messageView) {
		this.messageView = messageView;
	}

	@Override
	public void loadMessageForViewStarted(Account account, String folder,
			String uid) {
		if (messageView.detached) {
			return;
		}

		// All three of uid, folder and account uuid must match messageReference. For example, an
		// event for another uid in the same folder and account is dropped.
		if (!messageView.messageReference.uid.equals(uid)
				|| !messageView.messageReference.folderName.equals(folder)
				|| !messageView.messageReference.accountUuid.equals(account
						.getUuid())) {
			return;
		}

		// HideLoadingRunnable sets the progress layout and the download button visibility.
		messageView.webListener.post(new HideLoadingRunnable(this));
	}

	@Override
	public void loadMessageForViewFinished(Account account, String folder,
			String uid, MailMessage message) {
		if (messageView.detached) {
			return;
		}

		if (!messageView.messageReference.uid.equals(uid)
				|| !messageView.messageReference.folderName.equals(folder)
				|| !messageView.messageReference.accountUuid.equals(account
						.getUuid())) {
			return;
		}

		// ShowMessageBodyRunnable does nothing while messageView.message is still null.
		// SetMessageBodyRunnable, posted on body-available, is what sets that field.
		messageView.webListener.post(new ShowMessageBodyRunnable(this, message));
	}

	@Override
	public void loadMessageForViewFailed(Account account, String folder,
			String uid, Throwable t) {
		if (messageView.detached) {
			return;
		}
		// Here a missing messageReference, or any missing field in it, also counts as a mismatch.
		// The method then returns quietly instead of comparing against null.
		if (messageView.messageReference == null
				|| messageView.messageReference.uid == null
				|| !messageView.messageReference.uid.equals(uid)
				|| messageView.messageReference.folderName == null
				|| !messageView.messageReference.folderName.equals(folder)
				|| messageView.messageReference.accountUuid == null
				|| !messageView.messageReference.accountUuid.equals(account
						.getUuid())) {
			return;
		}

		// ShowLoadFailureRunnable resets the download buttons and chooses the toast from the type
		// of the error.
		messageView.webListener.post(new ShowLoadFailureRunnable(this, t));
	}

	@Override
	public void loadMessageForViewBodyAvailable(Account account, String folder,
			String uid, MailMessage message) {
		if (messageView.detached) {
			return;
		}

		if (!messageView.messageReference.uid.equals(uid)
				|| !messageView.messageReference.folderName.equals(folder)
				|| !messageView.messageReference.accountUuid.equals(account
						.getUuid())) {
			return;
		}

		// This only records the message and its size. MessageProgressCallback divides by that size
		// to compute progress.
		messageView.webListener.post(new SetMessageBodyRunnable(this, message));
	}

	@Override
	public void decryptMessageFinished(Account account, String folder,
			String uid) {
		if (messageView.detached) {
			return;
		}

		if (!messageView.messageReference.uid.equals(uid)
				|| !messageView.messageReference.folderName.equals(folder)
				|| !messageView.messageReference.accountUuid.equals(account
						.getUuid())) {
			return;
		}
	}

	@Override
	public void decryptMessageFailed(Account account, String folder,
			String uid, Throwable t) {
		if (messageView.detached) {
			return;
		}

		if (!messageView.messageReference.uid.equals(uid)
				|| !messageView.messageReference.folderName.equals(folder)
				|| !messageView.messageReference.accountUuid.equals(account
						.getUuid())) {
			return;
		}
		// The decrypt error is not wrapped in a runnable here. showDecryptError itself posts the
		// toast through the handler.
		messageView.webListener.showDecryptError(t);
	}
}

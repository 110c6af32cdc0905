/*
 * Runs on the UI thread once a source message body arrives and feeds it to the compose screen.
 */
package net.renrira.smail.activity;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;

class BodyLoadedRunnable implements Runnable {
	final MessageLoadCallback owner;
	final MailMessage message;

	BodyLoadedRunnable(MessageLoadCallback messageLoadCallbackManager,
			MailMessage message) {
		owner = messageLoadCallbackManager;
		this.message = message;
	}

	@Override
	public void run() {
		// The first body is processed and the flag is set only after processing returns; later
		// bodies are reprocessed, and if that fails the quoted text is hidden before logging.
		if (owner.compose.sourceMessageProcessed) {
			try {
				owner.compose.reprocessSourceMessage(true);
			} catch (MessagingException e) {
				owner.compose.showOrHideQuotedText(QuotedTextState.HIDE);
				Logger.e("secmail",
						"Could not re-process source message; deleting quoted "
								+ "text to be safe.", e);
			}
			owner.compose.onSourceMessageReprocessed();
		} else {
			owner.compose.processSourceMessage(message);
			owner.compose.sourceMessageProcessed = true;
		}
	}
}

/*
 * Builds the draft message from the compose screen and saves it in the background, then posts
 * message 4 so the handler shows a saved toast.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.messaging.MessagingController;

class SaveDraftTask extends AsyncTask<Void, Void, Void> {

	final MessageCompose compose;

	SaveDraftTask(MessageCompose compose) {
		this.compose = compose;
	}

	protected Void saveDraft(Void... args) {
		MimeMessage message;
		try {
			message = compose.createMessage(true);
		} catch (MessagingException me) {
			Logger.e("secmail",
					"Failed to create new message for send or save.", me);
			throw new RuntimeException(
					"Failed to create a new message for send or save.", me);
		}

		// When editing a draft, the new message takes the reference's uid.
		if (compose.composeMode == ComposeMode.EDIT_DRAFT
				&& compose.messageReference != null) {
			message.setUid(compose.messageReference.uid);
		}
		final MessagingController messagingController = MessagingController
				.getInstance(compose.getApplication());
		final MailMessage mailMessage = messagingController.saveDraft(
				compose.account, message, compose.draftId);
		// The returned ID is kept and passed to the next saveDraft call.
		compose.draftId = messagingController
				.getMessageId(mailMessage);

		compose.handler
				.sendEmptyMessage(4);
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return saveDraft(params);
	}

}

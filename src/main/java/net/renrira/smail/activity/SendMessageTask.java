/*
 * Builds the outgoing message, sends it through MessagingController in the background and then
 * deletes any saved draft.
 */
package net.renrira.smail.activity;

import android.os.AsyncTask;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.messaging.MessagingController;

class SendMessageTask extends AsyncTask<Void, Void, Void> {

	final MessageCompose compose;

	SendMessageTask(MessageCompose compose) {
		this.compose = compose;
	}

	protected Void sendMessage(Void... params) {
		MimeMessage message;
		try {
			message = compose.createMessage(false);
		} catch (MessagingException e) {
			throw new RuntimeException(
					"Failed to create a new message for send or save", e);
		}
		try {
			MessagingController.getInstance(compose.getApplication())
					.markContactsContacted(message, compose.account);
		} catch (Exception e1) {
			Logger.e("secmail",
					"Failed to mark contact as contacted", e1);
		}
		MessagingController.getInstance(compose.getApplication()).sendMessage(
				compose.account, message, null);
		long draftId = compose.draftId;
		// -1 means no draft; e.g. after a draft saved with ID 42, the field is reset to -1 and
		// then draft 42 is deleted.
		if (draftId != -1) {
			compose.draftId = -1;
			MessagingController.getInstance(compose.getApplication()).deleteDraft(
					compose.account, draftId);
		}

		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return sendMessage(params);
	}

}

package net.renrira.smail.view;

import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.mime.MimeUtil;
import net.renrira.smail.mail.store.LocalMessage;

class SetMessageBodyRunnable implements Runnable {
	final MessageLoadCallback owner;
	final MailMessage message;

	SetMessageBodyRunnable(MessageLoadCallback owner,
			MailMessage message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		// MessageProgressCallback divides into messageSize. message must be a LocalMessage or the
		// cast throws.
		owner.messageView.messageSize = MimeUtil.getSize((LocalMessage) message);
		owner.messageView.message = message;
	}
}

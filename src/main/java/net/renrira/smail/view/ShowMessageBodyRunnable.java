/*
 * Shows a loaded message once loading finishes. It first sets attachment and progress visibility,
 * clears the text and refreshes the download button. It then loads the view's stored LocalMessage,
 * caches it in messageListBySubject and applies the display mode. The message passed in is used
 * only for the download button; loading uses the one the view already holds.
 */
package net.renrira.smail.view;

import android.view.View;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.store.LocalMessage;

class ShowMessageBodyRunnable implements Runnable {
	final MessageLoadCallback owner;
	final MailMessage message;

	ShowMessageBodyRunnable(MessageLoadCallback owner,
			MailMessage message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		// The view was bound again (a list refresh) before this load's body came: that binding
		// loads the message anew.
		if (owner.messageView.message == null) {
			return;
		}
		// For an encrypted message, the attachment area appears only once the message carries the
		// X_SMIME_ENCRYPTED_CHECK_SUCCESS flag.
		if (owner.messageView.smimeEncrypted) {
			if (owner.messageView.message != null 
					&& owner.messageView.message.isSet(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS)) {
				owner.messageView.attachmentPartLayout.setVisibility(View.VISIBLE);
			} else {
				owner.messageView.attachmentPartLayout.setVisibility(View.GONE);
			}
		} else {
			owner.messageView.attachmentPartLayout.setVisibility(View.VISIBLE);
		}
		
		owner.messageView.downloadProgressLayout.setVisibility(View.GONE);
		owner.messageView.downloadAllButton.setVisibility(View.GONE);
		owner.messageView.messageWebView.setText("");
		owner.messageView.updatePopDownloadButton(message,
				owner.messageView.smimeEncrypted);
		
		try {
			// The stored message must be a LocalMessage, or this cast throws a ClassCastException
			// that the catch below does not handle.
			owner.messageView.loadLocalMessage(owner.messageView.account,
					(LocalMessage)owner.messageView.message, 
					owner.messageView.messageController, owner.messageView.loadListener);
			owner.messageView.messageListBySubject.addToCache(owner.messageView.message);
			// Clears hasAttachments when loading left the attachment list null or empty. Nothing
			// here sets it to true.
			if(owner.messageView.attachments == null || owner.messageView.attachments.size() == 0) {
				owner.messageView.hasAttachments = false;
			}
			owner.messageView.applyDisplayMode(true);
		} catch (MessagingException e) {
			Logger.e("secmail", "loadMessageForViewBodyAvailable", e);
		}
	}
}

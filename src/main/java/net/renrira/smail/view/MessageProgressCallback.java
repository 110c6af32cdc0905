package net.renrira.smail.view;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.Secmail;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.messaging.MessageCallback;

/**
 * Turns the byte counts reported during a download into a percent for the progress bar.
 */
public class MessageProgressCallback extends MessageCallback {
	public static final int PROGRESS_SENTINEL = -100;
	final SingleMessageView messageView;
	private long downloadedBytes  = 0L;
	boolean progressFinished = false;
	
	public MessageProgressCallback(SingleMessageView messageView) {
		this.messageView = messageView;
	}

	@Override
	public void reportProgress(long size) {
		int progress;
		// A size of -1 or PROGRESS_SENTINEL marks completion and forces 100.
		if (size == -1 || size == PROGRESS_SENTINEL) {
			progress = 100;
		} else {
			// Each size is one chunk added to a running total, so 30000 of a messageSize of
			// 120000 bytes gives 25.
			downloadedBytes += size;
			// A zero full size would divide by zero, so progress stays 0.
			if(messageView.messageSize == 0) {
				progress = 0;
			} else {
				// This can exceed 100 if more bytes arrive than expected; UpdateProgressRunnable
				// treats that as done.
				progress = (int) (downloadedBytes * 100 / messageView.messageSize);
			}
			
		}
		messageView.webListener.post(new UpdateProgressRunnable(this, progress));
	}

	@Override
	public boolean isProgressStoped() {
		if (!messageView.isVisible()) {
			return true;
		}
		
		return messageView.cancelRequested ? true : false;
	}

	@Override
	public void downloadOtherPrivateKey(String toAddresses) {
		// Each receiver becomes a key the IBC login dialog can log in with; the activity works on
		// the UI thread, the controller calls from its own.
		final List<Decryptor> receivers = new ArrayList<Decryptor>();
		for (EmailAddress receiver : EmailAddress.parse(toAddresses)) {
			String address = receiver.getAddress();
			receivers.add(new Decryptor(address, address.substring(address.indexOf('@') + 1), 0));
		}
		if (receivers.size() > 0) {
			if (Secmail.getSecurityType().equals("ibc")) {
				if (messageView.messageListBySubject != null) {
					messageView.webListener.post(new Runnable() {
						@Override
						public void run() {
							messageView.messageListBySubject.setCertificateDecryptors(receivers);
						}
					});
				}
			}
		}
	}

}

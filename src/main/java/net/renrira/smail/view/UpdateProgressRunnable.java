/*
 * Applies a download percentage to the message view's progress bar. At 100 it also disables the
 * cancel button and may show a decrypting hint.
 */
package net.renrira.smail.view;

import net.renrira.smail.R;

class UpdateProgressRunnable implements Runnable {
	final MessageProgressCallback owner;
	final int progress;

	UpdateProgressRunnable(MessageProgressCallback owner, int progress) {
		this.owner = owner;
		this.progress = progress;
	}

	@Override
	public void run() {
		// With a messageSize of 0, no real percentage can exist, so the bar is left as it is.
		if(owner.messageView.messageSize == 0) {
			return;
		}
		
		// Once 100 is reached, progressFinished stays set. Later lower values still pin the bar at
		// 100, keep cancel disabled and greyed, and show the decrypting hint for an encrypted
		// message.
		if (progress < 100 && !owner.progressFinished) {
			owner.messageView.downloadProgressBar.setProgress(progress);
		} else {
			owner.messageView.downloadProgressBar.setProgress(100);
			owner.progressFinished = true;
			owner.messageView.cancelButton.setEnabled(false);
			owner.messageView.cancelButton.setBackgroundResource(R.drawable.icon_attach_download_cancel_gray);
			if (owner.messageView.smimeEncrypted) {
				owner.messageView.encryptHintView.setText(R.string.decrypting_encrypted_email);
			}
		}
	}
}

/*
 * Resets the download controls after a failed message load, then shows a toast for the error.
 */
package net.renrira.smail.view;

import android.view.View;

class ShowLoadFailureRunnable implements Runnable {
	final MessageLoadCallback owner;
	final Throwable error;

	ShowLoadFailureRunnable(MessageLoadCallback owner,
			Throwable t) {
		this.owner = owner;
		this.error = t;
	}

	@Override
	public void run() {
		// There are three cases. For an encrypted message, the download-all button shows again and
		// is enabled. After a failed full download, downloadingFull is cleared and the
		// download-all-email button is shown. Otherwise the progress layout and the button are
		// both hidden.
		if (owner.messageView.smimeEncrypted) {
			owner.messageView.downloadProgressLayout.setVisibility(View.GONE);
			owner.messageView.downloadAllButton.setVisibility(View.VISIBLE);
			owner.messageView.downloadAllButton.setEnabled(true);
		} else if (owner.messageView.downloadingFull) {
			owner.messageView.downloadingFull = false;
			owner.messageView.downloadProgressLayout.setVisibility(View.GONE);
			owner.messageView.downloadAllEmailButton.setVisibility(View.VISIBLE);
			owner.messageView.downloadAllEmailButton.setEnabled(true);
		} else {
			owner.messageView.downloadProgressLayout.setVisibility(View.GONE);
			owner.messageView.downloadAllButton.setVisibility(View.GONE);
			owner.messageView.downloadAllButton.setEnabled(true);
		}
		
		// An IllegalArgumentException is shown as an invalid id. Any other error goes to
		// showDownloadError, which checks for a stopped download and then the network.
		if (error instanceof IllegalArgumentException) {
			owner.messageView.webListener.showInvalidIdToast(error);
		} else {
			owner.messageView.webListener.showDownloadError(error);
		}
	}
}

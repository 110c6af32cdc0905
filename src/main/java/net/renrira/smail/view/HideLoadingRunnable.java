/*
 * Posted when a message load starts. Keeps the progress layout visible only while smimeEncrypted
 * or downloadingFull is set, and hides the download-all button in every case.
 */
package net.renrira.smail.view;

import android.view.View;

class HideLoadingRunnable implements Runnable {
	final MessageLoadCallback owner;

	HideLoadingRunnable(MessageLoadCallback owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (owner.messageView.smimeEncrypted || owner.messageView.downloadingFull) {
			owner.messageView.downloadProgressLayout.setVisibility(View.VISIBLE);
		} else {
			owner.messageView.downloadProgressLayout.setVisibility(View.GONE);
		}
		owner.messageView.downloadAllButton.setVisibility(View.GONE);
		
	}
}

/*
 * Shows the nickname state on the UI thread: when the nickname is empty the placeholder image
 * replaces the text, and otherwise the text shows the account's name.
 */
package net.renrira.smail.activity.setup;

import android.view.View;

class StatusUpdateRunnable implements Runnable {
	final StatusCheckRunnable task;
	final boolean nicknameEmpty;
	
	StatusUpdateRunnable(StatusCheckRunnable task, boolean nicknameEmpty) {
		super();
		this.task = task;
		this.nicknameEmpty = nicknameEmpty;
	}

	@Override
	public void run() {
		if (nicknameEmpty) {
			task.activity.nicknameText.setVisibility(View.GONE);
			task.activity.nicknameImage.setVisibility(View.VISIBLE);
		} else {
			task.activity.nicknameImage.setVisibility(View.GONE);
			task.activity.nicknameText.setVisibility(View.VISIBLE);
			// The name is read again here rather than passed in, so it can differ from the one
			// checked for emptiness.
			task.activity.nicknameText.setText(task.activity.account.getName());
		}
	}
}

/*
 * Forwards any click on its view to the compose screen's onComposeAreaClicked handler.
 */
package net.renrira.smail.activity;

import android.view.View;

class ComposeClickListener implements View.OnClickListener {

	final MessageCompose compose;

	ComposeClickListener(MessageCompose compose) {
		this.compose = compose;
	}

	@Override
	public void onClick(View v) {
		compose.onComposeAreaClicked();
	}
}

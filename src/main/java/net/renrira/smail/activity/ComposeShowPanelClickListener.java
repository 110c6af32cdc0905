/*
 * Hides the compose screen's panel by setting it INVISIBLE whenever the attached view is clicked.
 */
package net.renrira.smail.activity;

import android.view.View;

class ComposeShowPanelClickListener implements View.OnClickListener {

    final MessageCompose compose;

    ComposeShowPanelClickListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
	public void onClick(View v) {
        compose.setPanelVisibility(View.INVISIBLE);
    }
}

/*
 * Click listener that ignores which view was tapped and passes action code 5 to the compose
 * screen's handleAction.
 */
package net.renrira.smail.activity;

import android.view.View;

class ComposeFirstClickListener implements View.OnClickListener {
    final MessageCompose compose;

    ComposeFirstClickListener(MessageCompose messagecompose) {
        this.compose = messagecompose;
    }

    public void onClick(View view) {
        this.compose.handleAction(5);
    }
}

/*
 * Moves input focus to the To recipient field whenever the view it is attached to is clicked.
 */
package net.renrira.smail.activity;

import android.view.View;

/**
 * 
 * to:处点击事件监听器
 *
 */
class ComposeToFocusClickListener implements View.OnClickListener {

    final MessageCompose compose;

    ComposeToFocusClickListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
	public void onClick(View v) {
        compose.toView.requestFocus();
    }

}

/*
 * Moves input focus to the BCC recipient field whenever the view it is attached to is clicked.
 */
package net.renrira.smail.activity;

import android.view.View;

/**
 * 
 * 密送地址点击事件监听器
 *
 */
class ComposeBccFocusClickListener implements View.OnClickListener {
    final MessageCompose compose;

    ComposeBccFocusClickListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
	public void onClick(View v) {
        compose.bccView.requestFocus();
    }
}

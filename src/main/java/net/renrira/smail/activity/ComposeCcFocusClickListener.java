/*
 * Moves input focus to the CC recipient field whenever the view it is attached to is clicked.
 */
package net.renrira.smail.activity;

import android.view.View;

/**
 * 
 * 抄送地址点击事件监听器
 *
 */
class ComposeCcFocusClickListener implements View.OnClickListener {

    final MessageCompose compose;

    ComposeCcFocusClickListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
	public void onClick(View v) {
        compose.ccView.requestFocus();
    }
}

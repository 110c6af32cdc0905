/*
 * Runnable that scrolls the compose screen's scrollView all the way to its right edge with
 * fullScroll(FOCUS_RIGHT).
 */
package net.renrira.smail.activity;

import android.view.View;

class ScrollToRightRunnable implements Runnable {
    final MessageCompose compose;

    ScrollToRightRunnable(MessageCompose messagecompose) {
        this.compose = messagecompose;
    }

    public void run() {
        this.compose.scrollView.fullScroll(View.FOCUS_RIGHT);
    }
}

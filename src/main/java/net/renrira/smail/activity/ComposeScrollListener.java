/*
 * Closes the compose screen's extra panel when its scroll view scrolls back up, e.g. top 80 after
 * 120; scrolling down leaves it open.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.ScrollChangeListener;

/**
 * 
 * 文本框滚动监听器
 *
 */
class ComposeScrollListener implements ScrollChangeListener {

    final MessageCompose compose;

    ComposeScrollListener(MessageCompose compose) {
        this.compose = compose;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (t < oldt)
            compose.closeExtraPanel();
    }

}

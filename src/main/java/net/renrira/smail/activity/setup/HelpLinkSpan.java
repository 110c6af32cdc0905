/*
 * Clickable text span whose tap calls the help screen's openHelp, so text inside a view can act as
 * a link.
 */
package net.renrira.smail.activity.setup;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * AccountSetupHelpActivity - created anonymously
 */
class HelpLinkSpan extends ClickableSpan {
    final AccountSetupHelpActivity activity;

    HelpLinkSpan(AccountSetupHelpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        activity.openHelp();
    }
}

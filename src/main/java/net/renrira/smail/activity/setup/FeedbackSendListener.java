/*
 * Messaging callback that waits for pending messages to be sent. It refreshes the feedback screen
 * only when they were sent for that screen's feedback account.
 */
package net.renrira.smail.activity.setup;

import net.renrira.smail.Account;
import net.renrira.smail.messaging.MessageCallback;

class FeedbackSendListener extends MessageCallback {
    final FeedbackSetupActivity activity;

    FeedbackSendListener(FeedbackSetupActivity feedbackSetupActivity) {
        this.activity = feedbackSetupActivity;
    }

    @Override
    public void sendPendingMessagesCompleted(Account account) {
        // Completions for other accounts, or any completion while feedbackAccount is null, are
        // ignored; the refresh runs on the UI thread.
        if (activity.feedbackAccount != null && activity.feedbackAccount.equals(account)) {
            activity.runOnUiThread(new FeedbackRefreshRunnable(this));
        }
    }
}

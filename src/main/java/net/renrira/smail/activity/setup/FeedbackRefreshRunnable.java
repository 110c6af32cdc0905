/*
 * Runnable that FeedbackSendListener posts to the UI thread. It calls onMessagesSent on the
 * feedback activity.
 */
package net.renrira.smail.activity.setup;

class FeedbackRefreshRunnable implements Runnable {
    final FeedbackSendListener outer;

    FeedbackRefreshRunnable(FeedbackSendListener feedbackSendListener) {
        outer = feedbackSendListener;
    }

    @Override
    public void run() {
        outer.activity.onMessagesSent();
    }
}

/*
 * Handles numbered messages posted to the compose screen by its background tasks and callbacks,
 * showing toasts or reporting a discarded draft.
 */
package net.renrira.smail.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import net.renrira.smail.R;
import net.renrira.smail.view.ToastHelper;

/**
 * 处理发邮件中的消息
 *
 */
class ComposeHandler extends Handler {

    /**
     * A weak reference, so queued messages do not keep a closed compose screen alive; once it is
     * gone, messages are dropped.
     */
    private final WeakReference<MessageCompose> composeRef;

    public ComposeHandler(MessageCompose compose) {
        composeRef = new WeakReference<MessageCompose>(compose);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCompose compose = composeRef.get();
        if (compose == null)
            return;

        switch (msg.what) {
            // messages 1 and 5 need no handling
            case 1:
            case 5:
                break;
            case 3:
                ToastHelper.getInstance(compose).showLongLocalizedToastResId(R.string.message_compose_attachments_skipped_toast);
                break;
            case 4:
                ToastHelper.getInstance(compose).showLongLocalizedToastResId(R.string.message_saved_toast);
                break;
            case 6:
                compose.onDraftDiscarded();
                break;
            // Other codes, such as 2 from the message load callback, reach the base Handler, which
            // ignores them.
            default:
                super.handleMessage(msg);
        }
    }
}

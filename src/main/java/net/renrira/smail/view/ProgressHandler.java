/*
 * Posts toasts and progress updates for an AttachmentView to run on the thread that owns this
 * handler. It keeps a running byte total and turns it into a percentage of the part size. It also
 * shares the current toast and a done flag with the runnables it posts. The context is held
 * weakly, and once it has been collected nothing more is posted.
 */
package net.renrira.smail.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.lang.ref.WeakReference;

@SuppressLint("HandlerLeak")
class ProgressHandler extends Handler {
    final AttachmentView attachmentView;
    Toast toast;
    boolean progressDone = false;
    private final WeakReference<Context> contextRef;
    /**
     * Grows with each addProgress call; the shown code never resets it.
     */
    private long downloadedBytes = 0L;

    public ProgressHandler(AttachmentView view, Context context) {
        this.attachmentView = view;
        this.contextRef = new WeakReference<Context>(context);
    }

    public void showToastRes(int p, int duration) {
        Context context = this.contextRef.get();
        if (context != null) {
            this.post(new ToastResRunnable(this, context, p));
        }
    }

    public void addProgress(long progress) {
        Context context = this.contextRef.get();
        int percent;
        // -1 marks a finished download
        if (progress == -1L) {
            percent = 100;
        } else {
            this.downloadedBytes += progress;
            // Example: 30000 bytes so far of a 120000-byte part gives 25; a zero part size gives 0
            // instead of dividing by zero.
            percent = attachmentView.partSize != 0L ? (int) (this.downloadedBytes * 100L / attachmentView.partSize) : 0;
        }
        if (context != null) {
            this.post(new ProgressUpdateRunnable(this, percent));
        }
    }

    public void showToastText(String text, int duration) {
        Context context = this.contextRef.get();
        if (context != null) {
            this.post(new ToastTextRunnable(this, context, text));
        }
    }
}

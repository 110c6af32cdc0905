/*
 * Turns messages whose what is 1 into progress refreshes: each one posts an UpdateProgressRunnable
 * back onto this handler, which reads the owner's downloader progress when it runs and skips the
 * refresh if the downloader is null. Messages with other codes are ignored.
 */
package net.renrira.smail.fragment;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class UpdateProgressHandler extends Handler
{
    final UpdateDownloadDialogFragment owner;

    UpdateProgressHandler(UpdateDownloadDialogFragment owner)
    {
        this.owner = owner;
    }

    /**
     * The progress argument is ignored. The runnable reads the current progress from owner.downloader
     * instead.
     */
    public void updateProgress(int progress)
    {
        post(new UpdateProgressRunnable(this));
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        if (msg.what == 1)
        {
            updateProgress(msg.arg1);
        }
    }
}

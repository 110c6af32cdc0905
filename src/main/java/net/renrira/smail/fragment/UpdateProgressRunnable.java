package net.renrira.smail.fragment;

class UpdateProgressRunnable implements Runnable
{
    final UpdateProgressHandler handler;

    UpdateProgressRunnable(UpdateProgressHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public void run()
    {
        // downloader can be null, for example after a reset, and then no update is made.
        if (handler.owner.downloader != null)
        {
            handler.owner.updateProgress(handler.owner.downloader.getProgress());
        }
    }
}

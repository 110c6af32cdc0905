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
        // updater can be null, for example after a reset, and then no update is made.
        if (handler.owner.updater != null)
        {
            handler.owner.setDownloadProgress(handler.owner.updater.getProgress());
        }
    }
}

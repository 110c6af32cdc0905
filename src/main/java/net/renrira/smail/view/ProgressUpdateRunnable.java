/*
 * Applies a posted percentage to the attachment progress bar. The first value of 100 or more pins
 * it at 100 and sets the done flag, which blocks any later lower value. With a zero part size
 * nothing changes.
 */
package net.renrira.smail.view;

class ProgressUpdateRunnable implements Runnable {

    final ProgressHandler handler;
    final int progress;

    ProgressUpdateRunnable(ProgressHandler handler, int progress) {
        this.handler = handler;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (handler.attachmentView.partSize != 0L) {
            if (progress < 100 && !handler.progressDone) {
                handler.attachmentView.progressBar.setProgress(progress);
            } else {
                handler.attachmentView.progressBar.setProgress(100);
                handler.progressDone = true;
            }
        }
    }
}

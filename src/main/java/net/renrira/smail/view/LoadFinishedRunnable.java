/*
 * Runs on the attachment view's handler after a load finishes. For a message flagged both
 * X_SMIME_ENCRYPTED and X_DOWNLOADED_FULL while the view's downloadedFull is false, it only hides
 * the action area. Otherwise it restores the name and size views and swaps the download action for
 * the open action. It then reloads the preview and either opens the attachment or checks whether
 * it can be saved.
 */
package net.renrira.smail.view;

import android.view.View;

import net.renrira.smail.R;
import net.renrira.smail.mail.Flag;

class LoadFinishedRunnable implements Runnable {
    final AttachmentLoadListener listener;
    /**
     * The load tag, expected to be an Object array whose first element is a Boolean.
     */
    final Object result;

    LoadFinishedRunnable(AttachmentLoadListener listener, Object result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        if (listener.attachmentView.message.isSet(Flag.X_SMIME_ENCRYPTED) &&
                listener.attachmentView.message.isSet(Flag.X_DOWNLOADED_FULL) &&
                !listener.attachmentView.downloadedFull) {
            listener.attachmentView.listener.hide();
        } else {
            listener.attachmentView.downloading = false;
            listener.attachmentView.nameView.setVisibility(View.VISIBLE);
            listener.attachmentView.findViewById(R.id.downloadProgressBarlayout).setVisibility(View.INVISIBLE);
            listener.attachmentView.findViewById(R.id.attachmentNameViewlayout).setVisibility(View.VISIBLE);
            listener.attachmentView.sizeView.setVisibility(View.VISIBLE);
            listener.attachmentView.downloadView.setBackgroundResource(R.drawable.icon_attach_download);
            listener.attachmentView.findViewById(R.id.attachmentActionView).setVisibility(View.INVISIBLE);
            listener.attachmentView.findViewById(R.id.attachmentopenActionView).setVisibility(View.VISIBLE);
            listener.attachmentView.loadPreview();
            // A tag that is not an Object array starting with a Boolean, including null, throws
            // here and is swallowed, so neither follow-up action runs.
            try {
                // the first element tells whether to open the attachment after download
                boolean p_openAfterDownload = (Boolean) ((Object[]) result)[0];
                if (!p_openAfterDownload) {
                    listener.attachmentView.checkSaveable();
                } else {
                    listener.attachmentView.viewAttachment();
                }
            } catch (Exception e) {
            }

        }
    }
}

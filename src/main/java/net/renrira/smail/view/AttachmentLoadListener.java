/*
 * Receives attachment load events and reflects them in the owning AttachmentView. Start and finish
 * events are posted as runnables through the view's toaster handler, while a failure resets the
 * download controls directly. Each message event is ignored unless it concerns the exact message
 * object the view currently shows. Byte progress is forwarded to the toaster, and the stop check
 * reports true once the view's action area is hidden or its download was cancelled.
 */
package net.renrira.smail.view;

import android.view.View;
import android.widget.Toast;

import net.renrira.smail.R;
import net.renrira.smail.Account;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;

public class AttachmentLoadListener extends MessageCallback {
    final AttachmentView attachmentView;
    /**
     * When false, the fetching and failure toasts are suppressed; the layout changes still happen.
     */
    boolean toastEnabled = true;

    public AttachmentLoadListener(AttachmentView attachmentView) {
        this.attachmentView = attachmentView;
    }

    public void setToastEnabled(boolean toastEnabled) {
        this.toastEnabled = toastEnabled;
    }

    public boolean isToastEnabled() {
        return toastEnabled;
    }

    @Override
    public boolean isProgressStoped() {
        // Hidden actions count as stopped whatever downloadCancelled says; while they are visible,
        // the cancel flag decides.
        return !attachmentView.listener.isVisible() ? true : attachmentView.downloadCancelled;
    }

    @Override
    public void loadAttachmentFailed(Account account, MailMessage message, MailPart part, Object tag,
                                     String reason) {

        // Identity comparison: events for any other message object, even an equal one, leave the
        // view unchanged.
        if (attachmentView.message == message) {
            attachmentView.downloading = false;
            attachmentView.nameView.setVisibility(View.VISIBLE);
            attachmentView.findViewById(R.id.downloadProgressBarlayout).setVisibility(View.INVISIBLE);
            attachmentView.findViewById(R.id.attachmentNameViewlayout).setVisibility(View.VISIBLE);
            attachmentView.sizeView.setVisibility(View.VISIBLE);
            attachmentView.downloadView.setBackgroundResource(R.drawable.icon_attach_download);
            attachmentView.downloadView.setText(R.string.action_download);
            if (toastEnabled) {
                // A reason of exactly "DownLoadStoped" gets the stopped toast; any other reason,
                // including null, gets the error toast.
                if ("DownLoadStoped".equals(reason)) {
                    attachmentView.toaster.showToastRes(R.string.file_download_stoped, Toast.LENGTH_SHORT);
                } else {
                    attachmentView.toaster.showToastRes(R.string.status_invalid_id_error, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    public void loadAttachmentFinished(Account account, MailMessage message, MailPart part, Object tag) {
        if (attachmentView.message == message) {
            // The tag goes to LoadFinishedRunnable, which reads its first element as the
            // open-after-download flag.
            attachmentView.toaster.post(new LoadFinishedRunnable(this, tag));
        }
    }

    @Override
    public void loadAttachmentStarted(Account account, MailMessage message, MailPart part, Object tag, boolean requiresDownload) {
        if (attachmentView.message == message) {
            attachmentView.toaster.post(new ShowFetchingRunnable(this, requiresDownload));
        }
    }

    @Override
    public void reportProgress(long progress) {
        // Not filtered by message; the handler adds the amount to its running byte total.
        attachmentView.toaster.addProgress(progress);
    }
}

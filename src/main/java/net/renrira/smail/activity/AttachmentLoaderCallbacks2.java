/*
 * Receives each attachment loader result for the compose screen and fills in the matching
 * attachment tile. onCreateLoader reports a fetch start and builds an AttachmentLoader from the
 * parcelable stored under "attachment". onLoadFinished finds the tile by loader ID, tags it with
 * the Attachment, shows its name, size and type icon, numbers it and hands it to the screen, then
 * checks the total size of all tiles before destroying the loader.
 */
package net.renrira.smail.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.renrira.smail.R;
import net.renrira.smail.activity.loader.AttachmentLoader;
import net.renrira.smail.activity.misc.Attachment;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.view.ToastHelper;

/**
 *        加载附件时写邮件页面的监听
 */
class AttachmentLoaderCallbacks2 implements LoaderManager.LoaderCallbacks<Attachment> {

    final MessageCompose compose;

    /**
     * When false, the total-size check after each load is skipped.
     */
    boolean showWarning;

    public AttachmentLoaderCallbacks2(MessageCompose messageCompose, boolean showWarning) {
        compose = messageCompose;
        this.showWarning = showWarning;
    }

    public void onAttachmentLoaded(Loader<Attachment> loader, Attachment attachment) {
        int loaderId = loader.getId();

        // If no tile is mapped to the loader ID, the attachment is dropped and the screen is only
        // told the fetch finished.
        View attachmentView = compose.getAttachmentViewFromLoaderId(loaderId);
        if (attachmentView != null) {
            attachmentView.setTag(attachment);
            ((TextView)attachmentView.findViewById(R.id.attachment_name)).setText(attachment.name);
            ((TextView)attachmentView.findViewById(R.id.attachment_tile_subtitle)).setText(TaskCanceller.formatFileSize(attachment.size));
            ImageView iconView = (ImageView)attachmentView.findViewById(R.id.attachment_tile_image);
            compose.setAttachmentTypeImageView(iconView, attachment);
            // Pre-increments the screen's shared counter, so a counter at 0 gives this attachment
            // ID 1.
            attachment.id = ++compose.attachmentIdCounter;

            compose.onFileAdded(attachment);
            // Sums every tile, so the new attachment counts together with all earlier ones; the
            // limit is 10 MB with encryption on and 20 MB otherwise, so a 12 MB total warns only
            // when encrypting.
            if (showWarning && compose.attachmentsView!=null && compose.attachmentsView.getChildCount()>0) {
                long totalSize = 0;
                for (int i=0; i<compose.attachmentsView.getChildCount(); i++) {
                    Attachment attach = ((Attachment)compose.attachmentsView.getChildAt(i).getTag());
                    totalSize += attach.size;
                }
                if (compose.encryptEnabled) {
                    // 10 MB
                    if (totalSize > 10485760L) {
                        ToastHelper.getInstance(compose).showLongToast("附件总大小为" + TaskCanceller.formatFileSize(totalSize)+ ",加密后超过20MB，可能会发送失败");
                    }
                } else {
                    // 20 MB
                    if (totalSize > 20971520L) {
                        ToastHelper.getInstance(compose).showLongToast("附件总大小为" + TaskCanceller.formatFileSize(totalSize)+ ",已超过20MB，可能会发送失败");
                    }
                }
            }
        } else {
            compose.onFetchAttachmentFinished();
        }
        // Destroying the loader frees its ID, so a later load under the same ID starts a new
        // loader instead of getting this result again.
        compose.getLoaderManager().destroyLoader(loaderId);
    }

    @Override
    public Loader<Attachment> onCreateLoader(int id, Bundle args) {
        compose.onFetchAttachmentStarted();
        Attachment attachment = (Attachment) args.getParcelable("attachment");
        return new AttachmentLoader(compose, attachment);
    }

    @Override
    public void onLoadFinished(Loader<Attachment> loader, Attachment attachment) {
        onAttachmentLoaded(loader, attachment);
    }

    @Override
    public void onLoaderReset(Loader<Attachment> loader) {
        compose.onFetchAttachmentFinished();
    }

}

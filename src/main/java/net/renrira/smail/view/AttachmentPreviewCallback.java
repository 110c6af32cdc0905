/*
 * Feeds preview results into an attachment's ImageView: a loaded bitmap is set directly, while
 * both the loading and the no-preview states show the AttachmentView's default file icon.
 */
package net.renrira.smail.view;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AttachmentPreviewCallback implements ImagePreviewCallback {
    final AttachmentView attachmentView;

    AttachmentPreviewCallback(AttachmentView attachmentView) {
        this.attachmentView = attachmentView;
    }

    @Override
    public void showDefaultIcon(ImageView previewImage) {
        attachmentView.setFileDefaultPreviewIcon(previewImage);
    }

    @Override
    public void showBitmap(ImageView previewImage, Bitmap previewIcon) {
        previewImage.setImageBitmap(previewIcon);

    }

    @Override
    public void showLoadingIcon(ImageView previewImage) {
        attachmentView.setFileDefaultPreviewIcon(previewImage);
    }

}

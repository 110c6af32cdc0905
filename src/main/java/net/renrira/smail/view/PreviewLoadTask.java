/*
 * Loads a 50 by 50 attachment thumbnail off the main thread and reports the outcome through an
 * ImagePreviewCallback. onPreExecute shows the loading icon. doInBackground opens the
 * AttachmentProvider thumbnail URI through the content resolver and decodes it. onPostExecute then
 * shows the bitmap, or the default icon when there is none. A null callback skips every display
 * step.
 */
package net.renrira.smail.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

import net.renrira.smail.provider.AttachmentProvider;

import org.apache.commons.io.IOUtils;

class PreviewLoadTask extends AsyncTask<Void, Void, Bitmap> {
    final AttachmentView attachmentView;
    final ImagePreviewCallback callback;
    final ImageView imageView;

    PreviewLoadTask(AttachmentView view, ImagePreviewCallback imagePreviewCallback, ImageView imageView) {
        this.attachmentView = view;
        this.callback = imagePreviewCallback;
        this.imageView = imageView;
    }

    /**
     * Any failure to build the URI, open the stream or decode it yields null, which shows the
     * default icon; an opened stream is closed in every case.
     */
    protected Bitmap loadPreview(Void... arg0) {
        Bitmap previewIcon = null;
        InputStream input = null;
        try {
            Uri uri = AttachmentProvider.getAttachmentThumbnailUri(attachmentView.accountRef, attachmentView.part.getAttachmentId(), 50, 50);
            input = attachmentView.context.getContentResolver().openInputStream(uri);
            previewIcon = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
        } finally {
            if (input != null) {
                IOUtils.closeQuietly(input);
            }
        }
        return previewIcon;
    }

    protected void showResult(Bitmap previewIcon) {
        // Calls AsyncTask's own onPostExecute, not this class's override, so there is no
        // recursion.
        super.onPostExecute(previewIcon);
        if (callback != null) {
            if (previewIcon != null) {
                callback.showBitmap(imageView, previewIcon);
            } else {
                callback.showDefaultIcon(imageView);
            }
        }
    }

    @Override
    protected Bitmap doInBackground(Void... arg0) {
        return loadPreview(arg0);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.showLoadingIcon(imageView);
        }
    }
}

/*
 * Loads one contact photo off the main thread and passes it back to the caller. doInBackground
 * reads and scales the image from the URI or draws a placeholder, rounds it and stores it in the
 * owner's cache. onPostExecute then hands the result to the callback. The view and callback are
 * held weakly, so the task does not keep them alive and delivers nothing once either is collected.
 */
package net.renrira.smail.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.EmailAddress;

class PhotoLoadTask extends AsyncTask<Void, Bitmap, Bitmap> {

    final ContactPhotoCache owner;
    private final EmailAddress key;
    private final WeakReference<View> viewRef;
    private final WeakReference<PhotoCallback> callbackRef;
    private Uri uri = null;

    public PhotoLoadTask(ContactPhotoCache owner,
                         EmailAddress address,
                         String photoUri,
                         View view,
                         PhotoCallback callback) {
        super();

        this.owner = owner;
        this.key = new EmailAddress(address);
        this.viewRef = new WeakReference<>(view);
        this.callbackRef = new WeakReference<>(callback);
        // uri stays null for an empty photoUri, which sends loadBitmap straight to the
        // placeholder.
        if (!StringUtils.isEmpty(photoUri)) {
            this.uri = Uri.parse(photoUri);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        deliver(bitmap);
    }

    protected Bitmap loadBitmap(Void... params) {
        Bitmap bitmap = null;

        if (uri != null) {
            try {
                InputStream in = owner.contentResolver.openInputStream(uri);
                if (in != null) {
                    try {
                        Bitmap rawPhoto = BitmapFactory.decodeStream(in);
                        if (rawPhoto != null) {
                            bitmap = Bitmap.createScaledBitmap(
                                    rawPhoto,
                                    owner.avatarSize,
                                    owner.avatarSize,
                                    true);

                            // rawPhoto is recycled only when scaling produced a new bitmap,
                            // because both may be the same instance.
                            if (bitmap != rawPhoto) {
                                rawPhoto.recycle();
                            }
                        }
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } catch (FileNotFoundException ignore) {
            }
        }

        // Still null when there is no URI, the file is not found, the stream is null or the data
        // cannot be decoded. The placeholder is drawn for the task's key.
        if (bitmap == null) {
            bitmap = owner.createPlaceholder(key);
        }

        Bitmap roundBitmap = owner.toRoundedBitmap(bitmap);
        // The square source is recycled once rounding has been tried, including when
        // toRoundedBitmap returned null.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // A failed rounding caches nothing, and null is what gets delivered.
        if (roundBitmap != null) {
            owner.cacheBitmap(key, roundBitmap);
        }

        return roundBitmap;
    }

    public EmailAddress getKey() {
        return key;
    }

    protected void deliver(Bitmap bitmap) {
        final PhotoCallback callback = callbackRef.get();
        final View avatarView = viewRef.get();

        // Either reference may have been cleared while loading. In that case nothing is delivered,
        // though a successfully rounded result stays cached.
        if (callback != null && avatarView != null) {
            callback.onImageReady(key, avatarView, bitmap);
        }
    }

}

/*
 * Supplies rounded contact photos 35 dp on a side. A cached bitmap is handed back at once. A miss
 * starts a PhotoLoadTask on the shared thread pool, which reads the photo URI through the content
 * resolver or draws a placeholder instead, then rounds it, caches it and delivers it on the main
 * thread. The task relies on contentResolver, avatarSize, createPlaceholder, toRoundedBitmap and
 * cacheBitmap, which is why those members are package-visible. Placeholder drawing matches
 * ContactAvatarCache except for size and text offset.
 */
package net.renrira.smail.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;

import net.renrira.smail.R;
import net.renrira.smail.helper.AvatarTextHelper;
import net.renrira.smail.mail.EmailAddress;

public class ContactPhotoCache {

    public static final int ROUND_RECT_RADIUS = 10;
    public static final int CORNER_RADIUS = 10;
    private static final int PLACEHOLDER_COLOR = 0xFFAAAAAA;
    private static final int AVATAR_SIZE_DP = 35;

    final ContentResolver contentResolver;

    final int avatarSize;

    private final Resources resources;

    private final Bitmap defaultPhoto;
    private final Bitmap defaultAvatar;
    private LruCache<EmailAddress, Bitmap> memoryCache;


    public ContactPhotoCache(Context context) {
        Context appContext = context.getApplicationContext();
        this.contentResolver = appContext.getContentResolver();
        this.resources = appContext.getResources();
        float density = resources.getDisplayMetrics().density;
        // Example: density 3.0 gives 105 px, so each cached rounded photo costs 105 * 105 * 4 =
        // 44,100 bytes.
        this.avatarSize = (int) (density * AVATAR_SIZE_DP);

        Bitmap raw = BitmapFactory.decodeResource(
                resources, R.drawable.newui_default_contact_photo);

        defaultPhoto = Bitmap.createScaledBitmap(raw, avatarSize, avatarSize, true);
        // rawPhoto-style rule: raw is recycled only when scaling produced a different bitmap,
        // since createScaledBitmap may return the same one.
        if (defaultPhoto != raw) raw.recycle();

        // defaultPhoto has to exist first, since a placeholder without an initial draws it.
        defaultAvatar = createPlaceholder(null);

        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // memoryCache is unassigned here in every construction, so a PhotoMemoryCache with a byte
        // budget of one eighth of max heap is always created.
        if (memoryCache == null) {
            memoryCache = new PhotoMemoryCache(this, maxMemory / 8);
        }
    }

    private Bitmap getCachedBitmap(EmailAddress address) {
        return memoryCache.get(address);
    }

    final void cacheBitmap(EmailAddress address, Bitmap bitmap) {
        // Keeps whichever bitmap for an address was stored first. When two tasks load the same
        // address, the later result is delivered but not cached.
        if (memoryCache.get(address) == null) {
            memoryCache.put(address, bitmap);
        }
    }

    final Bitmap createPlaceholder(EmailAddress address) {
        Bitmap bitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int backgroundColor = colorFor(address);
        bitmap.eraseColor(backgroundColor);

        String initial = AvatarTextHelper.initialOf(address);

        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        final int textSize = avatarSize / 2;
        textPaint.setTextSize(textSize);

        if (initial == null) {
            canvas.drawBitmap(defaultPhoto, 0, 0, textPaint);
        } else {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(initial, 0, 1, textBounds);
            float width = textPaint.measureText(initial, 0, 1);

            float y;
            if (AvatarTextHelper.isWide(initial)) {
                y = (avatarSize + textBounds.height()) / 2f;
            } else {
                // Initials that are not wide sit 5 px above centre. For example, a 105 px side and
                // 38 px bounds give y of 71.5 for wide initials or 66.5 otherwise.
                y = (avatarSize + textBounds.height() - 10) / 2f;
            }

            canvas.drawText(initial, 0, 1,
                    (avatarSize - width) / 2f,
                    y,
                    textPaint);
        }

        return bitmap;
    }

    private int colorFor(EmailAddress address) {
        if (address == null) return PLACEHOLDER_COLOR;
        final String key = address.getAddress();
        int hash = key.hashCode();
        // Same palette and index rule as ContactAvatarCache, so an address gets the same colour in
        // both caches.
        return ContactAvatarCache.PALETTE[Math.abs(hash % ContactAvatarCache.PALETTE.length)];
    }

    /**
     * Corners are masked to CORNER_RADIUS pixels by drawing with SRC_IN over an opaque rounded
     * rectangle. Any Exception or Error returns null, and PhotoLoadTask then caches nothing.
     */
    public Bitmap toRoundedBitmap(Bitmap bitmap) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(src);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, CORNER_RADIUS, CORNER_RADIUS, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, src, src, paint);
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A cached bitmap is delivered at once; otherwise PhotoLoadTask loads the photo at photoUri (or
     * draws the placeholder), caches it and delivers it.
     */
    public void display(EmailAddress address,
                        View avatarView,
                        String photoUri,
                        PhotoCallback callback) {
        // The null-address default avatar is delivered without rounding.
        if (address == null && callback != null) {
            callback.onImageReady(address, avatarView, defaultAvatar);
            return;
        }

        Bitmap cached = getCachedBitmap(address);

        // A null callback only skips delivery; for a non-null address, a miss still loads and
        // caches the photo.
        if (cached != null) {
            if (callback != null) {
                callback.onImageReady(address, avatarView, cached);
            }
            return;
        }

        // Each miss starts its own task, so repeated calls for an uncached address load it again
        // until one result is in the cache.
        new PhotoLoadTask(this, address, photoUri, avatarView, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}

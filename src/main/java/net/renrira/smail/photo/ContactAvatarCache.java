/*
 * Produces square avatar bitmaps for email addresses on the calling thread. It returns a cached
 * bitmap when one exists; otherwise it draws a placeholder in a palette colour showing the
 * address's initial or the default photo. Side length is 45 dp, converted to pixels once in the
 * constructor, which also prepares the default photo and the avatar for a null address. Results
 * reach the caller through AvatarCallback before display returns.
 */
package net.renrira.smail.photo;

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
import android.util.LruCache;
import android.view.View;

import net.renrira.smail.R;
import net.renrira.smail.helper.AvatarTextHelper;
import net.renrira.smail.mail.EmailAddress;

public class ContactAvatarCache {

    public static final int ROUND_RECT_RADIUS = 10;
    public static final int CORNER_RADIUS = 10;
    private static final int PLACEHOLDER_COLOR = 0xFFAAAAAA;
    private static final int AVATAR_SIZE_DP = 45;

    /**
     * Placeholder background colours. colorFor picks one from the address hash, and
     * ContactPhotoCache uses the same array, so an address gets one colour in both caches.
     */
    public static final int[] PALETTE = new int[]{
            -1019284, -12202028, -15547493, -7882265, -18919,
            -3628402, -6516290, -9391134, -1602420, -9465163,
    };

    private final LruCache<EmailAddress, Bitmap> memoryCache;
    private final Bitmap defaultAvatar;
    private final Bitmap defaultPhoto;
    private final int avatarSize;
    private final Resources resources;

    public ContactAvatarCache(Context context) {
        Context appContext = context.getApplicationContext();
        this.resources = appContext.getResources();
        float density = resources.getDisplayMetrics().density;
        // Example: at density 3.0 this is 3.0 * 45 = 135 pixels per side; the cast drops any
        // fraction.
        this.avatarSize = (int) (density * AVATAR_SIZE_DP);

        Bitmap raw = BitmapFactory.decodeResource(
                resources, R.drawable.newui_default_contact_photo);

        defaultPhoto = Bitmap.createScaledBitmap(raw, avatarSize, avatarSize, true);
        // createScaledBitmap may return the same instance when no scaling is needed, so raw is
        // recycled only when it is a separate bitmap.
        if (defaultPhoto != raw) raw.recycle();

        // Has to run after defaultPhoto is set, because a placeholder without an initial draws
        // defaultPhoto.
        defaultAvatar = createPlaceholder(null);

        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is in bytes. With 256 MB max heap it is 32 MB, which holds about 460 avatars
        // of 135 x 135 ARGB_8888 pixels at 72,900 bytes each.
        memoryCache = new AvatarMemoryCache(this, maxMemory / 8);
    }

    private Bitmap getCachedBitmap(EmailAddress address) {
        return memoryCache.get(address);
    }

    private void cacheBitmap(EmailAddress address, Bitmap bitmap) {
        if (memoryCache.get(address) == null) {
            memoryCache.put(address, bitmap);
        }
    }

    private Bitmap createPlaceholder(EmailAddress address) {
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
            // With no initial, the default photo, which is also avatarSize square, covers the
            // whole coloured background.
            canvas.drawBitmap(defaultPhoto, 0, 0, textPaint);
        } else {
            Rect textBounds = new Rect();
            textPaint.getTextBounds(initial, 0, 1, textBounds);
            float width = textPaint.measureText(initial, 0, 1);

            float y;
            // y is the text baseline: half of side plus glyph height centres the glyph. Initials
            // that are not wide are drawn 8 px higher; for example, a 135 px side and 48 px bounds
            // give 91.5 or 83.5.
            if (AvatarTextHelper.isWide(initial)) {
                y = (avatarSize + textBounds.height()) / 2f;
            } else {
                y = (avatarSize + textBounds.height() - 16) / 2f;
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
        // abs of the remainder keeps the index non-negative for every hash, so the same address
        // always gets the same colour.
        return PALETTE[Math.abs(hash % PALETTE.length)];
    }

    /**
     * Returns a copy whose corners, CORNER_RADIUS pixels in radius, are transparent. An opaque
     * rounded rectangle is drawn as a mask, and SRC_IN then keeps source pixels only where the
     * mask is. Any Exception or Error, including running out of memory, yields null.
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
     * Calls the callback once per call, before returning. A null address gets the shared default
     * avatar, and a cache miss gets a newly drawn placeholder that is not stored in the cache.
     */
    public void display(EmailAddress address,
                        View avatarView,
                        AvatarCallback callback) {
        if (address == null) {
            callback.onAvatarReady(address, avatarView, defaultAvatar);
            return;
        }
        Bitmap cached = getCachedBitmap(address);
        if (cached != null) {
            callback.onAvatarReady(address, avatarView, cached);
            return;
        }
        callback.onAvatarReady(address, avatarView, createPlaceholder(address));
    }

}

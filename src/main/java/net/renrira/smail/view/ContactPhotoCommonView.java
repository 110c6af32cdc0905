/*
 * Shows a contact's avatar bitmap. setContact records the address, clears the previous bitmap and
 * asks the ContactAvatarCache to deliver an avatar, passing this view as both the target and the
 * callback. onAvatarReady keeps the bitmap and redraws. onDraw draws the bitmap unscaled at the
 * top-left corner.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.photo.AvatarCallback;
import net.renrira.smail.photo.ContactAvatarCache;

public class ContactPhotoCommonView extends View implements AvatarCallback {

    public ContactPhotoCommonView(Context context) {
        super(context);
    }

    public ContactPhotoCommonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    EmailAddress contact;
    Bitmap photo;

    @Override
    public void onAvatarReady(EmailAddress sender, View target, Bitmap avatar) {
        // An avatar for an address other than the current one is dropped, so a reply that arrives
        // after setContact has switched contacts is not shown. With no contact set, any avatar is
        // accepted.
        if (this.contact == null || this.contact.equals(sender)) {
            photo = avatar;
            invalidate();
        }
    }

    public void setContact(EmailAddress sender, ContactAvatarCache contactPhotoCache) {
        this.contact = sender;
        photo = null;
        contactPhotoCache.display(contact, this, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint;
        if (photo != null) {
            TextPaint tp = new TextPaint();
            tp.setAntiAlias(true);
            paint = tp;
            Matrix localMatrix = new Matrix();
            localMatrix.reset();
            localMatrix.postScale(1, 1);
            canvas.translate(0, 0);
            canvas.drawBitmap(photo, localMatrix, paint);
        }
    }
}

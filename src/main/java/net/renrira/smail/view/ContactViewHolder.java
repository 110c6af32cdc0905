/*
 * Holds the row views of one contact list item and serves as both photo callback and custom drawer
 * for it. onImageReady stores the arriving bitmap and invalidates the photo view. onDraw paints
 * the stored bitmap at the canvas origin with the list view's shared paint, and draws nothing
 * until a bitmap has arrived.
 */
package net.renrira.smail.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.photo.PhotoCallback;

class ContactViewHolder implements PhotoCallback, CanvasDrawable {
    final ContactListView view;
    public RelativeLayout layout;
    public TextView nameView;
    public TextView detailView;
    public TextView labelView;
    public ContactImageView photoView;
    public CheckBox checkBox;
    private Bitmap bitmap;

    ContactViewHolder(ContactListView view) {
        this.view = view;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if ((this.bitmap != null)) {
            canvas.drawBitmap(this.bitmap, 0, 0, this.view.textPaint);
        }
    }

    @Override
    public void onImageReady(EmailAddress address, View view, Bitmap bitmap) {
        this.bitmap = bitmap;
        // photoView must be assigned before any image arrives, or this throws
        // NullPointerException.
        this.photoView.invalidate();
    }
}

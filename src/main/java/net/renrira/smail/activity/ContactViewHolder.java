/*
 * Holds one contact row's views and draws that row's avatar. The photo loader delivers a bitmap
 * through onImageReady, which stores it and invalidates the image view. The image view's next
 * redraw then calls onDraw, which paints the bitmap at the top-left corner using the activity's
 * shared paint.
 */
package net.renrira.smail.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renrira.smail.photo.PhotoCallback;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.view.CanvasDrawable;
import net.renrira.smail.view.ContactImageView;

class ContactViewHolder implements PhotoCallback, CanvasDrawable {
  public TextView nameView;
  public TextView emailView;
  public TextView catalogView;
  public ContactImageView imageView;
  public CheckBox checkBox;
  public RelativeLayout containerView;
  final ContactListActivity activity;
  private Bitmap avatar;

  ContactViewHolder(ContactListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Until a bitmap has arrived, nothing is drawn.
    if (avatar != null) {
      canvas.drawBitmap(avatar, 0, 0, activity.textPaint);
    }
  }

  @Override
  public void onImageReady(EmailAddress email, View view, Bitmap bitmap) {
    this.avatar = bitmap;
    imageView.invalidate();
  }
}

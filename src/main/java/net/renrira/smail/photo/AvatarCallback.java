/*
 * Receives the bitmap to show for an address, together with its target view.
 */
package net.renrira.smail.photo;

import android.graphics.Bitmap;
import android.view.View;

import net.renrira.smail.mail.EmailAddress;

public interface AvatarCallback {

    void onAvatarReady(EmailAddress contact, View view, Bitmap bitmap);

}

/*
 * Receives a loaded photo or placeholder with its address and target view.
 */
package net.renrira.smail.photo;

import android.graphics.Bitmap;
import android.view.View;

import net.renrira.smail.mail.EmailAddress;

public interface PhotoCallback {

    void onImageReady(EmailAddress address, View view, Bitmap bitmap);

}

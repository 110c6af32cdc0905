/*
 * Byte-weighted LRU cache of rounded contact photos keyed by address. Each bitmap counts its
 * getByteCount, so maxSize is a byte budget.
 */
package net.renrira.smail.photo;

import android.graphics.Bitmap;
import android.util.LruCache;

import net.renrira.smail.mail.EmailAddress;

class PhotoMemoryCache extends LruCache<EmailAddress, Bitmap> {

    final ContactPhotoCache owner;

    PhotoMemoryCache(ContactPhotoCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    @Override
    protected int sizeOf(EmailAddress key, Bitmap value) {
        return byteSize(key, value);
    }

    protected int byteSize(EmailAddress key, Bitmap value) {
        return value.getByteCount();
    }
}

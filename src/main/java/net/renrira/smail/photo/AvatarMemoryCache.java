/*
 * LRU store of avatar bitmaps keyed by address. Each entry weighs its bitmap's byte count, so
 * maxSize is a byte budget, and the least recently used entries are evicted once the total passes
 * it.
 */
package net.renrira.smail.photo;

import android.graphics.Bitmap;
import android.util.LruCache;

import net.renrira.smail.mail.EmailAddress;

class AvatarMemoryCache extends LruCache<EmailAddress, Bitmap> {

    final ContactAvatarCache owner;

    AvatarMemoryCache(ContactAvatarCache owner, int maxSize) {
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

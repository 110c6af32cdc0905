/*
 * Rebuilds Attachment objects from a Parcel through its Parcel constructor, and allocates
 * null-filled Attachment arrays for unparcelling.
 */
package net.renrira.smail.activity.misc;

import android.os.Parcel;
import android.os.Parcelable;

final class AttachmentCreator extends Object implements Parcelable.Creator<Attachment> {
    @Override
    public Attachment createFromParcel(Parcel source) {
        return new Attachment(source);
    }

    @Override
    public Attachment[] newArray(int size) {
        return new Attachment[size];
    }
}

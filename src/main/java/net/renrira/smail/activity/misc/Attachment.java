package net.renrira.smail.activity.misc;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An attachment of a message being composed: where it comes from (uri), its name and size, the
 * cache copy made by AttachmentLoader (filename) and how far loading got (state).
 */
public class Attachment implements Parcelable {
    public Uri uri;
    public AttachmentState state;
    /** path of the cache copy, once loaded */
    public String filename;
    /** name shown and sent */
    public String name;
    public long size;
    public long id;

    public static final Parcelable.Creator<Attachment> CREATOR = new AttachmentCreator();

    public Attachment() {
    }

    Attachment(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        String stateName = in.readString();
        state = stateName == null ? null : AttachmentState.valueOf(stateName);
        filename = in.readString();
        name = in.readString();
        size = in.readLong();
        id = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(state == null ? null : state.name());
        dest.writeString(filename);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(id);
    }
}

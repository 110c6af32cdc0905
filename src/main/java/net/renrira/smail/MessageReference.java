/*
 * Carries a message reference across a Parcel as three strings. writeToParcel writes the account
 * uuid, folder name and uid in that order, and CREATOR reads them back in the same order, so the
 * two must change together.
 */
package net.renrira.smail;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Points at one message: account, folder and server uid. Passed between activities.
 */
public class MessageReference implements Parcelable {
    /**
     * Any of the three may be null, and Parcel writes and reads a null string back as null.
     */
    public String accountUuid;
    public String folderName;
    public String uid;

    public static final Parcelable.Creator<MessageReference> CREATOR = new Parcelable.Creator<MessageReference>() {
        @Override
        public MessageReference createFromParcel(Parcel source) {
            MessageReference reference = new MessageReference();
            reference.accountUuid = source.readString();
            reference.folderName = source.readString();
            reference.uid = source.readString();
            return reference;
        }

        @Override
        public MessageReference[] newArray(int size) {
            return new MessageReference[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountUuid);
        dest.writeString(folderName);
        dest.writeString(uid);
    }
}

/*
 * Parcel creator for SetupData; reading is delegated to SetupData's Parcel constructor, and
 * newArray returns an array of nulls.
 */
package net.renrira.smail.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

final class SetupDataCreator implements Parcelable.Creator<SetupData> {
    public SetupData createFromParcel(Parcel p) {
        return new SetupData(p);
    }

    public SetupData[] newArray(int size) {
        return new SetupData[size];
    }
}

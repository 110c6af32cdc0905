/*
 * Parcelable creator for the token view's SavedState. It rebuilds one from a Parcel and makes
 * typed arrays for the framework.
 */
package net.renrira.smail.view;

import android.os.Parcel;
import android.os.Parcelable;

import net.renrira.smail.view.TokenCompleteTextView.SavedState;

final class SavedStateCreator implements Parcelable.Creator<SavedState> {
	@Override
	public SavedState createFromParcel(Parcel source) {
		return new SavedState(source);
	}

	@Override
	public SavedState[] newArray(int size) {
		return new SavedState[size];
	}
}

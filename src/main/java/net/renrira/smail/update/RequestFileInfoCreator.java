/*
 * Rebuilds a RequestFileInfo from a Parcel for Android's Parcelable machinery, with the untyped
 * createFromParcel and newArray delegating to the typed helpers.
 */
package net.renrira.smail.update;

import android.os.Parcel;
import android.os.Parcelable;

final class RequestFileInfoCreator implements Parcelable.Creator {
	 public RequestFileInfo readFromParcel(Parcel p) {
     	RequestFileInfo fi = new RequestFileInfo();
     	// Fields are read in a fixed order that has to match the order they were written; valid
     	// travels as a byte, where any nonzero value means true.
     	fi.valid = p.readByte() != 0;
			fi.url = p.readString();
	    fi.storageDir = p.readString();
	    fi.apkFilePath = p.readString();
	    fi.description = p.readString();
	    fi.checksum = p.readString();
	    fi.versionCode = p.readInt();
	    fi.versionName = p.readString();
	    fi.size = p.readString();
	    fi.forceUpdate = p.readString();
	    fi.parseForceUpdateRanges();/* initialize ranges in force udpate string */
     	return fi;
     }
     
     /**
      * creates an empty array of the given size
      */
     public RequestFileInfo[] createArray(int size) {
     	 return new RequestFileInfo[size];
     }

		@Override
		public Object createFromParcel(Parcel parcel) {
			return readFromParcel(parcel);
		}

		@Override
		public Object[] newArray(int size) {
			return createArray(size);
		}
}

/*
 * Rebuilds a MessageInfoFromPartnerApp from a Parcel by reading five lists (to, cc, bcc,
 * attachments, images) and then the subject and content strings. The reads must follow the order
 * in which the parcel was written, or the fields are filled with the wrong data.
 */
package net.renrira.smail.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

final class MessageInfoCreator implements Parcelable.Creator<MessageInfoFromPartnerApp> {
	@Override
	public MessageInfoFromPartnerApp createFromParcel(final Parcel p) {
		final MessageInfoFromPartnerApp mi = new MessageInfoFromPartnerApp();
		mi.setToList(p.readArrayList(ArrayList.class.getClassLoader()));
		mi.setCcList(p.readArrayList(ArrayList.class.getClassLoader()));
		mi.setBccList(p.readArrayList(ArrayList.class.getClassLoader()));
		mi.setAttachments(p.readArrayList(ArrayList.class.getClassLoader()));
		mi.setImages(p.readArrayList(ArrayList.class.getClassLoader()));
		mi.setSubject(p.readString());
		mi.setContent(p.readString());
		return mi;
	}

	@Override
	public MessageInfoFromPartnerApp[] newArray(int size) {
		return new MessageInfoFromPartnerApp[size];
	}
}

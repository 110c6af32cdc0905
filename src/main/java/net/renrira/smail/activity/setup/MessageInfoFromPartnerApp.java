/*
 * Carries a message request from a partner app (three recipient lists, attachment and image lists,
 * subject and body). The package-private setters fill it, writeToParcel flattens it into a Parcel,
 * and the CREATOR rebuilds it on the receiving side.
 */
package net.renrira.smail.activity.setup;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A message another app hands over to be written: recipients, attachments, images, subject and
 * content. Written to a parcel in the order MessageInfoCreator reads it back.
 */
public class MessageInfoFromPartnerApp implements Parcelable {
	/**
	 * Reading must follow the field order writeToParcel uses: five lists, then two strings.
	 */
	public static final Parcelable.Creator<MessageInfoFromPartnerApp> CREATOR = new MessageInfoCreator();

	private ArrayList<String> toList;
	private ArrayList<String> ccList;
	private ArrayList<String> bccList;
	private ArrayList<String> attachments;
	private ArrayList<String> images;
	private String subject;
	private String content;

	void setToList(ArrayList<String> toList) {
		this.toList = toList;
	}

	void setCcList(ArrayList<String> ccList) {
		this.ccList = ccList;
	}

	void setBccList(ArrayList<String> bccList) {
		this.bccList = bccList;
	}

	void setAttachments(ArrayList<String> attachments) {
		this.attachments = attachments;
	}

	void setImages(ArrayList<String> images) {
		this.images = images;
	}

	void setSubject(String subject) {
		this.subject = subject;
	}

	void setContent(String content) {
		this.content = content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any reordering here must be matched in MessageInfoCreator, otherwise each field is read
		// back into its neighbour.
		dest.writeList(toList);
		dest.writeList(ccList);
		dest.writeList(bccList);
		dest.writeList(attachments);
		dest.writeList(images);
		dest.writeString(subject);
		dest.writeString(content);
	}
}

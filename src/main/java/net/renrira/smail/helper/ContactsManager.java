/*
 * Holds the Contact type, which carries a picker row through Parcels between screens. Equality
 * covers only name and address, so sets and maps of contacts merge rows whose photos differ.
 */
package net.renrira.smail.helper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Contact types of the contact pickers.
 */
public class ContactsManager {

    /**
     * One picker row: a name with one address and an optional photo URI, filed under the section
     * letter of its name. Two contacts are equal when name and address are.
     */
    public static class Contact implements Parcelable {
        /**
         * Android finds this field by its name when it rebuilds a Contact from a Parcel.
         */
        public static final Parcelable.Creator CREATOR = new ContactCreator();

        public String name;
        public String email;
        public String photo;
        /**
         * The constructors other than the Parcel one leave this null. It is set separately through
         * setSortLetter and is kept through parcelling.
         */
        private String sortLetter;

        public Contact(String name, String email, String photo) {
            this.name = name;
            this.email = email;
            this.photo = photo;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. A change to one method
         * needs the same change in the other.
         */
        public Contact(Parcel parcel) {
            name = parcel.readString();
            email = parcel.readString();
            photo = parcel.readString();
            sortLetter = parcel.readString();
        }

        public String getSortLetter() {
            return sortLetter;
        }

        public void setSortLetter(String sortLetter) {
            this.sortLetter = sortLetter;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(email);
            dest.writeString(photo);
            dest.writeString(sortLetter);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Contact)) {
                return false;
            }
            Contact other = (Contact) o;
            // TextUtils.equals treats two null values as equal. The photo and the sort letter play
            // no part in this comparison.
            return TextUtils.equals(name, other.name) && TextUtils.equals(email, other.email);
        }

        @Override
        public int hashCode() {
            // Hashes only the two fields that equals compares, so equal contacts get equal hashes.
            // A null field counts as 0.
            return (name == null ? 0 : name.hashCode()) * 31 + (email == null ? 0 : email.hashCode());
        }
    }
}

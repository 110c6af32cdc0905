/*
 * Rebuilds ContactsManager.Contact objects from a Parcel; the untyped createFromParcel and
 * newArray hand off to the typed createContact and newContactArray.
 */
package net.renrira.smail.helper;

import android.os.Parcel;
import android.os.Parcelable;

final class ContactCreator implements Parcelable.Creator
{

    public ContactsManager.Contact createContact(Parcel parcel)
    {
        return new ContactsManager.Contact(parcel);
    }

    public ContactsManager.Contact[] newContactArray(int i)
    {
        return new ContactsManager.Contact[i];
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        return createContact(parcel);
    }

    @Override
    public Object[] newArray(int i)
    {
        return newContactArray(i);
    }
}

/*
 * Orders contacts by their sort letter, with the fixed rule that "@" goes first and "#" goes last,
 * and plain string order for all other letters.
 */
package net.renrira.smail.view;

import java.util.Comparator;

import net.renrira.smail.helper.ContactsManager;

public class ContactComparator
    implements Comparator
{
    final ContactListView picker;

    public ContactComparator(ContactListView contactlistview)
    {
        super();
        picker = contactlistview;
    }

    // "@" sorts before everything else and "#" after everything else
    public int compareContacts(ContactsManager.Contact contact, ContactsManager.Contact contact1)
    {
        if(contact.getSortLetter().equals(contact1.getSortLetter()))
            return 0;
        if(!contact.getSortLetter().equals("@") && !contact1.getSortLetter().equals("#"))
            if(!contact.getSortLetter().equals("#") && !contact1.getSortLetter().equals("@"))
                return contact.getSortLetter().compareTo(contact1.getSortLetter());
            else
                return 1;
        else
            return -1;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareContacts((ContactsManager.Contact)obj, (ContactsManager.Contact)obj1);
    }
}

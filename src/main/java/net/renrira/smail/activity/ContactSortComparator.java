/*
 * Orders contacts by sort letter for the contact list, with the special keys "@" first, "#" last,
 * and all other letters in plain string order.
 */
package net.renrira.smail.activity;

import java.util.Comparator;

import net.renrira.smail.helper.ContactsManager;

public class ContactSortComparator implements Comparator {
  final ContactListActivity activity;

  public ContactSortComparator(ContactListActivity activity) {
    this.activity = activity;
  }
  // "@" sorts before every other key, "#" after every other key
  public int compareContacts(ContactsManager.Contact c1, ContactsManager.Contact c2) {
    if (c1.getSortLetter().equals(c2.getSortLetter())) {
      return 0;
    }
    // Example: "@" against "B" returns -1 and "#" against "B" returns 1. Equal keys were caught
    // above, so "@" against "@" gives 0 rather than -1.
    if (!c1.getSortLetter().equals("@") && !c2.getSortLetter().equals("#")) {
      if (!c1.getSortLetter().equals("#") && !c2.getSortLetter().equals("@")) {
        return c1.getSortLetter().compareTo(c2.getSortLetter());
      } else {
        return 1;
      }
    } else {
      return -1;
    }
  }
  @Override
  public int compare(Object object1, Object object2) {
    ContactsManager.Contact c1 = (ContactsManager.Contact) object1;
    ContactsManager.Contact c2 = (ContactsManager.Contact) object2;
    return this.compareContacts(c1, c2);
  }
}

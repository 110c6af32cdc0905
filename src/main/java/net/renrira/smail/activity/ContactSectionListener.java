/*
 * Jumps the contact list to the first contact whose sort letter matches the letter picked on the
 * side index. A letter with no matching contact leaves the list where it is.
 */
package net.renrira.smail.activity;

import net.renrira.smail.view.OnSectionChangedListener;

class ContactSectionListener implements OnSectionChangedListener {
  final ContactListActivity activity;

  ContactSectionListener(ContactListActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onLetterChanged(String letter) {
    char ch = letter.charAt(0);
    int position = activity.adapter.getPositionForSection(ch);
    if (position != -1) {
      activity.contactList.setSelection(position);
    }
  }
}

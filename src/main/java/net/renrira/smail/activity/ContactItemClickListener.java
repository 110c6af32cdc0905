/*
 * Toggles a contact's selection when its row is tapped. The row's checkbox flips, the contact
 * joins or leaves the activity's selected set, and the title is refreshed to match.
 */
package net.renrira.smail.activity;

import android.view.View;
import android.widget.AdapterView;

import net.renrira.smail.helper.ContactsManager;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
  final ContactListActivity activity;

  ContactItemClickListener(ContactListActivity activity) {
    this.activity = activity;
  }

  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    ContactViewHolder holder = (ContactViewHolder) view.getTag();
    boolean checked = holder.checkBox.isChecked();
    holder.checkBox.setChecked(!checked);
    ContactsManager.Contact contact = (ContactsManager.Contact) activity.adapter.getItem(position);
    // checked holds the state from before the flip, so false here means the row has just been
    // selected.
    if (!checked) {
      activity.selectedContacts.add(contact);
    } else {
      activity.selectedContacts.remove(contact);
    }
    activity.updateTitle();
  }
}

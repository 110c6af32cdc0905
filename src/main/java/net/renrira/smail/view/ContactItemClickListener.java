/*
 * Toggles a contact row's checkbox when the row is tapped. The tapped contact is added to or
 * removed from the picker's selectedContacts, so that the set matches what is shown and the
 * adapter can redraw recycled rows correctly.
 */
package net.renrira.smail.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import net.renrira.smail.R;
import net.renrira.smail.helper.ContactsManager;

class ContactItemClickListener implements AdapterView.OnItemClickListener {
    final ContactListView picker;

    ContactItemClickListener(ContactListView contactlistview) {
        super();
        this.picker = contactlistview;
    }

    @Override
    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        boolean flag = true;
        CheckBox checkbox = (CheckBox)view.findViewById(R.id.contact_checked);
        boolean flag1;
        // The new state is the opposite of the current one, so a tap on a checked box unchecks it.
        if(!checkbox.isChecked())
            flag1 = flag;
        else
            flag1 = false;
        checkbox.setChecked(flag1);
        // List positions are offset by one relative to the adapter
        int j = i - 1;
        ContactsManager.Contact contact = (ContactsManager.Contact)picker.adapter.getItem(j);
        // This follows the new checkbox state rather than the old one.
        if(!flag1)
            picker.selectedContacts.remove(contact);
        else
            picker.selectedContacts.add(contact);
    }
}

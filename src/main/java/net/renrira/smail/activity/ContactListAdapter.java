/*
 * Backs the contact picker list. setContacts swaps in a new list and notifies the view. getView
 * reuses or inflates a row whose tag holds a ContactViewHolder, and bindView fills it with name,
 * email, avatar, section header and selection state. Sections are keyed by the sort letter's
 * character code, which lets the header appear only on the first contact of each letter and lets
 * the side index jump to that contact.
 */
package net.renrira.smail.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renrira.smail.R;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.view.ContactImageView;

class ContactListAdapter extends BaseAdapter implements SectionIndexer {
  final ContactListActivity activity;
  private LayoutInflater inflater;
  private List<ContactsManager.Contact>
      contacts = new ArrayList<ContactsManager.Contact>();

  public ContactListAdapter(ContactListActivity activity, Context context) {
    this.activity = activity;
    inflater = LayoutInflater.from(context);
  }

  /**
   * The holder is stored as the view's tag so recycled rows skip the findViewById lookups. It is
   * also the image view's draw listener, so each row paints its own avatar.
   */
  private View createItemView(ViewGroup parent) {
    final View view = inflater.inflate(
        R.layout.contact_list_item, parent, false);
    ContactViewHolder holder = new ContactViewHolder(activity);
    holder.nameView = (TextView) view.findViewById(R.id.contact_name);
    holder.emailView = (TextView) view.findViewById(R.id.contact_email);
    holder.catalogView = (TextView) view.findViewById(R.id.catalog);
    holder.imageView = (ContactImageView) view.findViewById(R.id.contact_image);
    holder.imageView.setOnContactDrawListener(holder);
    holder.containerView = (RelativeLayout) view.findViewById(R.id.contact_container);
    holder.checkBox = (CheckBox) view.findViewById(R.id.contact_checked);
    view.setTag(holder);
    return view;
  }

  private void bindView(View view, int position) {
    ContactViewHolder holder = (ContactViewHolder) view.getTag();
    ContactsManager.Contact contact =
        contacts.get(position);
    holder.nameView.setText(contact.name);
    holder.emailView.setText(contact.email);
    EmailAddress address = new EmailAddress(contact.email, contact.name, true);
    activity.contactsHelper.display(
        address, holder.imageView, contact.photo, holder);
    // The header shows only on the first row of its letter. For example, contacts with sort
    // letters A, A, B give a header to positions 0 and 2 but not to position 1. The header text is
    // set on every row, whether shown or hidden.
    if (position == getPositionForSection(
        getSectionForPosition(position))) {
      holder.catalogView.setVisibility(View.VISIBLE);
    } else {
      holder.catalogView.setVisibility(View.GONE);
    }
    holder.catalogView.setText(contact.getSortLetter());
    // The checkbox is set in both cases because a recycled row may still carry the previous
    // contact's state.
    if (activity.selectedContacts.contains(contact)) {
      holder.checkBox.setChecked(true);
    } else {
      holder.checkBox.setChecked(false);
    }
  }

  public void setContacts(
      List<ContactsManager.Contact> contacts) {
    this.contacts = contacts;
    notifyDataSetChanged();
  }

  @Override public int getCount() {
    return contacts.size();
  }

  @Override public Object getItem(int position) {
    return contacts.get(position);
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(
      int position, View convertView, ViewGroup parent) {
    View v;
    if (convertView == null) {
      v = createItemView(parent);
    } else {
      v = convertView;
    }
    bindView(v, position);
    return v;
  }

  /**
   * Scans the list in order, comparing the upper-cased first sort character with the section code.
   * Returns -1 when no contact starts with that letter.
   */
  @Override public int getPositionForSection(int section) {
    for (int i = 0; i < getCount(); i++) {
      ContactsManager.Contact contact
          = contacts.get(i);
      String sortKey = contact.getSortLetter();
      char first = sortKey.toUpperCase(
          Locale.US).charAt(0);
      if (first == section) {
        return i;
      }
    }
    return -1;
  }

  @Override public int getSectionForPosition(int position) {
    return contacts.get(position).getSortLetter().charAt(0);
  }

  @Override public Object[] getSections() {
    return null;
  }
}

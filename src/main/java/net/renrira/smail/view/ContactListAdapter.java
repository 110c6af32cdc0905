/*
 * Backs the contact picker list with a plain list of contacts. getView builds a row only when no
 * recycled view is passed in and then rebinds it on every call. Binding fills the name and email,
 * asks the picker's image loader for a photo, shows the letter header only on the first row of
 * each sort letter, and restores the checkbox from the picker's selection set. Section indexes are
 * the character codes of the sort letters.
 */
package net.renrira.smail.view;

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

class ContactListAdapter extends BaseAdapter
    implements SectionIndexer
{
    final ContactListView picker;
    public List<ContactsManager.Contact> contacts;
    private LayoutInflater inflater;

    public ContactListAdapter(ContactListView contactlistview, Context context)
    {
        super();
        picker = contactlistview;
        contacts = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Looks up each child view once, keeps the lookups in a holder stored as the view's tag, and
     * makes the holder the photo view's draw listener.
     */
    private View createView(ViewGroup viewgroup)
    {
        View view = inflater.inflate(R.layout.contact_list_item, viewgroup, false);
        ContactViewHolder contactviewholder = new ContactViewHolder(picker);
        contactviewholder.nameView = (TextView)view.findViewById(R.id.contact_name);
        contactviewholder.detailView = (TextView)view.findViewById(R.id.contact_email);
        contactviewholder.labelView = (TextView)view.findViewById(R.id.catalog);
        contactviewholder.photoView = (ContactImageView)view.findViewById(R.id.contact_image);
        contactviewholder.photoView.setOnContactDrawListener(contactviewholder);
        contactviewholder.layout = (RelativeLayout)view.findViewById(R.id.contact_container);
        contactviewholder.checkBox = (CheckBox)view.findViewById(R.id.contact_checked);
        view.setTag(contactviewholder);
        return view;
    }

    private void bindView(View view, int i)
    {
        ContactViewHolder contactviewholder = (ContactViewHolder)view.getTag();
        ContactsManager.Contact contact = (ContactsManager.Contact)contacts.get(i);
        contactviewholder.nameView.setText(contact.name);
        contactviewholder.detailView.setText(contact.email);
        EmailAddress address;
        // When the email is null or empty, the name stands in as the address passed to the image
        // loader.
        if(contact.email == null || contact.email.equals(""))
            address = new EmailAddress(contact.name, contact.name, true);
        else
            address = new EmailAddress(contact.email, contact.name, true);
        picker.imageLoader.display(address, contactviewholder.photoView, contact.photo, contactviewholder);
        // For the letters A, A, B, row 1 has section 65 and the first row with that section is 0,
        // so its header is hidden.
        int j = getSectionForPosition(i);
        if(i == getPositionForSection(j))
            contactviewholder.labelView.setVisibility(View.VISIBLE);
        else
            contactviewholder.labelView.setVisibility(View.GONE);
        contactviewholder.labelView.setText(contact.getSortLetter());
        // Recycled views keep the old checkbox state, so it is set explicitly both ways.
        if(picker.selectedContacts.contains(contact))
            contactviewholder.checkBox.setChecked(true);
        else
            contactviewholder.checkBox.setChecked(false);
        // Placeholder text for contacts without an email address
        if(contact.email.contains("\u6682\u65E0\u90AE\u7BB1"))
            contactviewholder.checkBox.setVisibility(View.GONE);
        else
            contactviewholder.checkBox.setVisibility(View.VISIBLE);
    }

    /**
     * The list reference is replaced, not merged with the old one, and the notify call makes the
     * list redraw.
     */
    public void setContacts(List<ContactsManager.Contact> list)
    {
        contacts = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public Object getItem(int i)
    {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return (long)i;
    }

    @Override
    public int getPositionForSection(int i)
    {
        // This is a linear scan that upper-cases the first letter; it returns -1 when no contact
        // has that section.
        for(int j = 0; j < getCount(); j++)
            if(((ContactsManager.Contact)contacts.get(j)).getSortLetter().toUpperCase(Locale.US).charAt(0) == i)
                return j;

        return -1;
    }

    @Override
    public int getSectionForPosition(int i)
    {
        return ((ContactsManager.Contact)contacts.get(i)).getSortLetter().charAt(0);
    }

    @Override
    public Object[] getSections()
    {
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        // A view is inflated only when none is recycled; bindView always runs, so every field is
        // overwritten.
        if(view == null)
            view = createView(viewgroup);
        bindView(view, i);
        return view;
    }
}

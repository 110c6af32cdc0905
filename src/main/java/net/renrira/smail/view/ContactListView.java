/*
 * Shows a pull-to-refresh contact list with an alphabet side bar. setCursor takes a result cursor
 * and source mode and sets the empty-state text. It then reads each row into the contact list,
 * with a sort letter taken from the name's pinyin. filterContacts rebuilds the side bar sections,
 * sorts the list and hands it to the adapter. The loading flag, set by PullRefreshListener when a
 * refresh starts, decides whether old contacts are cleared before new rows are appended. Selected
 * contacts live in a set that selectContacts fills by matching email addresses.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.database.Cursor;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.renrira.smail.R;
import net.renrira.smail.activity.ContactListCombinedActivity;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.helper.PinyinHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.view.pulltorefresh.Mode;
import net.renrira.smail.view.pulltorefresh.PullToRefreshListView;

public class ContactListView extends FrameLayout {
    /**
     * Source modes compared against mode; PullRefreshListener reloads only for the local and
     * server sources.
     */
    public static final int SOURCE_LOCAL = 1;
    public static final int SOURCE_SERVER = 2;
    public static final int SOURCE_GROUP = 3;
    /**
     * Shared paint that ContactViewHolder uses when drawing contact photo bitmaps.
     */
    final TextPaint textPaint = new TextPaint();
    ContactListCombinedActivity activity;
    ContactListAdapter adapter;
    PullToRefreshListView listView;
    private Cursor cursor;
    /**
     * Source mode from the latest setCursor; 0 turns pull-to-refresh off.
     */
    int mode;
    /**
     * Set true by PullRefreshListener when a reload starts and reset by setCursor; while it is
     * true, a non-null cursor replaces the contacts instead of adding to them.
     */
    boolean loading;
    private TextView alphaDialog;
    TextView emptyView;
    private SideBar sideBar;
    private ArrayList<ContactsManager.Contact> contacts = new ArrayList<ContactsManager.Contact>();
    /**
     * Membership uses Contact's equals and hashCode, so duplicates collapse according to those.
     */
    Set<ContactsManager.Contact> selectedContacts = new HashSet<ContactsManager.Contact>();
    private PinyinHelper pinyinHelper;
    private ContactComparator comparator;
    net.renrira.smail.photo.ContactPhotoCache imageLoader;

    public ContactListView(Context context) {
        super(context);
        // The hosting context must be a ContactListCombinedActivity, or this cast throws
        // ClassCastException.
        activity = (ContactListCombinedActivity) context;
        LayoutInflater contactInflater = LayoutInflater.from(context);
        contactInflater.inflate(R.layout.view_contact_list, this);
        this.pinyinHelper = PinyinHelper.getInstance();
        comparator = new ContactComparator(this);
        listView = (PullToRefreshListView) findViewById(R.id.contact_list);
        // Only a pull from the top starts a refresh; setCursor switches this off for mode 0.
        listView.setMode(Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullRefreshListener(this));
        alphaDialog = (TextView) findViewById(R.id.alpha_dialog);
        emptyView = (TextView) findViewById(R.id.nocontact);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView(alphaDialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBarListener(this));
        listView.setOnItemClickListener(new ContactItemClickListener(this));
        adapter = new ContactListAdapter(this, context);
        listView.setAdapter(adapter);
        imageLoader = new net.renrira.smail.photo.ContactPhotoCache(context);
    }

    /**
     * Appends one contact per row and never clears earlier entries; a null or empty cursor adds
     * nothing.
     */
    private void loadContacts(final Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Columns 1 to 3 are name, email and photo URI. A null email becomes empty.
                String name = cursor.getString(1);
                String email = cursor.getString(2);
                String photoUri = cursor.getString(3);
                if (email == null) {
                    email = "";
                }
                ContactsManager.Contact contact = new ContactsManager.Contact(name, email, photoUri);
                String pinyin = pinyinHelper.toPinyin(name);
                // Keeps only the first character, upper-cased: if toPinyin returns "zhang" the
                // result is "Z", while an empty result becomes "".
                pinyin = StringUtils.isEmpty(pinyin) ? "" : pinyin.substring(0, 1).toUpperCase(Locale.US);
                // Only a single letter A to Z becomes the sort letter; digits, symbols and empty
                // pinyin are grouped under "#".
                if (pinyin.matches("[A-Z]")) {
                    contact.setSortLetter(pinyin.toUpperCase(Locale.US));
                } else {
                    contact.setSortLetter("#");
                }

                contacts.add(contact);
            } while (cursor.moveToNext());
        }
    }

    /**
     * A null or empty constraint shows every contact. Otherwise a contact matches when its name
     * contains the constraint or its pinyin starts with it, both case-sensitive.
     */
    private void filterContacts(String constraint) {
        List<ContactsManager.Contact> list = new ArrayList<ContactsManager.Contact>();
        if (StringUtils.isEmpty(constraint)) {
            // This aliases the master list, so the sort below reorders contacts in place.
            list = contacts;
        } else {
            list.clear();
            for (ContactsManager.Contact contact : contacts) {
                String name = contact.name;
                // Example: constraint "zh" matches a contact whose name lacks "zh" when its pinyin
                // starts with "zh".
                if (name.indexOf(constraint.toString()) != -1 || pinyinHelper
                        .toPinyin(name).startsWith(constraint.toString())) {
                    list.add(contact);
                }
            }
        }
        // Sections come from the filtered list, so the side bar offers only letters that have
        // visible contacts.
        updateSideBar(list);
        Collections.sort(list, comparator);
        adapter.setContacts(list);
    }

    private void updateSideBar(List<ContactsManager.Contact> list) {
        // The set drops duplicate letters; SectionComparator then fixes the order, with "#" last.
        Set<String> sections = new HashSet<String>();
        for (ContactsManager.Contact elem : list) {
            sections.add(elem.getSortLetter());
        }
        ArrayList<String> sectionList = new ArrayList<String>(sections);
        Collections.sort(sectionList, new SectionComparator(this));
        String[] secArray = new String[sectionList.size()];
        sideBar.setSections(sectionList.toArray(secArray));
    }

    public void refresh() {
        // Only ends the pull animation; the data is left as it is.
        listView.onRefreshComplete();
    }

    /**
     * Adds to the current selection; a contact is chosen when any address equals its email
     * exactly. Contacts loaded later are not checked.
     */
    public void selectContacts(ArrayList<String> toAddrs) {
        for (ContactsManager.Contact contact : contacts) {
            for (String addr : toAddrs) {
                if (addr.equals(contact.email)) {
                    selectedContacts.add(contact);
                    break;
                }
            }
        }
    }

    /**
     * The empty text tells a failed load (null cursor) apart from an empty one (zero rows).
     */
    public void setCursor(Cursor cursor, int mode) {
        if (cursor == null) {
            Log.e("联系人", "setCusror: " + mode + ",cursor为空");
        } else {
            Log.e("联系人", "setCusror: " + mode + "," + cursor.getCount());
        }
        listView.onRefreshComplete();
        if (!loading) {
            if (cursor == null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.pager_nocontacts_fail);
            } else if (cursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.pager_nocontacts);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            // After a refresh, a non-null cursor clears the old contacts; a null cursor keeps
            // them.
            if (cursor == null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.pager_nocontacts_fail);
            } else if (cursor.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(R.string.pager_nocontacts);
                contacts.clear();
            } else {
                contacts.clear();
                emptyView.setVisibility(View.GONE);
            }
        }
        // Reset before rows are read, so the next pull can start another reload.
        loading = false;
        this.mode = mode;
        this.cursor = cursor;
        // 0 matches none of the source constants and disables pulling; any other mode keeps the
        // current pull mode.
        if (this.mode == 0) {
            listView.setMode(Mode.DISABLED);
        }
        loadContacts(this.cursor);
        // Leftover contacts hide the empty view even when the new cursor was null or empty.
        if (contacts.size() > 0) {
            emptyView.setVisibility(View.GONE);
        }
        // A null constraint shows the whole list, sorted, with fresh side bar sections.
        filterContacts(null);
    }

    public Set<ContactsManager.Contact> getSelected() {
        return selectedContacts;
    }
}

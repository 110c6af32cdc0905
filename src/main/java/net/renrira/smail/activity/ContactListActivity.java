/*
 * Shows the contacts returned by ContactsProvider as a letter-indexed, searchable list and returns
 * the ones the user picked to the calling activity. onCreate wires the views and starts a
 * CursorLoader. Its cursor is copied into the contacts list by loadContacts, and filterContacts
 * then builds the visible subset, rebuilds the side bar, sorts the subset and hands it to the
 * adapter. The adapter and listeners are given the activity itself, so they can reach its
 * package-visible fields such as selectedContacts. The done menu item puts the selection into the
 * result intent, and the loaded list and the selection are saved and restored across instance
 * state.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.renrira.smail.R;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.PinyinHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.photo.ContactPhotoCache;
import net.renrira.smail.provider.ContactsProvider;
import net.renrira.smail.view.SideBar;

/**
 * 说明：联系人列表
 */
public class ContactListActivity extends K9Activity implements LoaderManager.LoaderCallbacks {
    /**
     * Key for an ArrayList of Contact parcelables, built from selectedContacts; used both in the
     * result intent and in saved state.
     */
    public static final String EXTRA_SELECTED = "contact_selected";
    /** The request code the pickers are started with; the result holds EXTRA_SELECTED. */
    public static final int REQUEST_CODE_PICK_CONTACTS = 3;
    /**
     * Key under which the loaded contacts are kept in saved state.
     */
    private static final String EXTRA_CACHED = "contact_cached";
    /**
     * initLoader reuses an existing loader with this id instead of querying again.
     */
    private static final int LOADER_ID = 1;
    /**
     * Cursor column positions matching COLUMNS: 2 is email, 3 is photo_uri; VALUE_FOUR is the
     * column count.
     */
    private static final int VALUE_TWO = 2;
    private static final int VALUE_THREE = 3;
    private static final int VALUE_FOUR = 4;
    final TextPaint textPaint;
    private final int selectionMode = 1;
    String lastFilter = null;
    Set<ContactsManager.Contact> selectedContacts;
    ContactListAdapter adapter;
    ContactPhotoCache contactsHelper;
    ListView contactList;
    private PinyinHelper pinyinHelper;
    private ContactSortComparator contactComparator;
    private TextView alphaDialog;
    private SideBar sideBar;
    private EditText searchEdit;
    private ArrayList<ContactsManager.Contact> contacts = new ArrayList<ContactsManager.Contact>();
    /**
     * loadContacts reads columns by position, so this order (_id, name, email, photo_uri) must be
     * kept.
     */
    private static final String[] COLUMNS = new String[] {
            "_id",
            "name",
            "email",
            "photo_uri",
    };
    /**
     * Projection given to the CursorLoader, built from COLUMNS and the count four.
     */
    private static final String[] CONTACT_PROJECTION = NetworkHelper.trimArray(COLUMNS, VALUE_FOUR);

    public ContactListActivity() {
        this.textPaint = new TextPaint();
        // Created here so the set exists before onCreate; onRestoreInstanceState replaces it with
        // the saved selection.
        this.selectedContacts = new HashSet<ContactsManager.Contact>();
    }

    public static void launch(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, ContactListActivity.class);
        // The caller receives the picked contacts in onActivityResult under this request code.
        context.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACTS);
    }

    /**
     * Rows replace the current contents of contacts, so each delivered cursor yields the full
     * list once.
     */
    private void loadContacts(Cursor cursor) {
        if (cursor != null) {
            contacts.clear();
            // Rewinds first, because a cursor delivered again may already sit at its end from an
            // earlier pass.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                String emailAddr = cursor.getString(VALUE_TWO);
                String photoUri = cursor.getString(VALUE_THREE);
                ContactsManager.Contact c = new ContactsManager.Contact(name, emailAddr, photoUri);
                String pinyin = pinyinHelper.toPinyin(name);
                // An empty pinyin goes under "#". Only A to Z become a section letter; digits,
                // symbols and untransliterated characters all go under "#".
                String firstChar = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase(Locale.US) : "#";
                // For example, pinyin "zhang" gives "Z", while "3d" or an empty pinyin gives "#".
                if (firstChar.matches("[A-Z]")) {
                    c.setSortLetter(firstChar.toUpperCase(Locale.US));
                } else {
                    c.setSortLetter("#");
                }
                contacts.add(c);
            }
        }
    }

    /**
     * Matching is case-sensitive: a contact stays if its name contains the filter or its pinyin
     * starts with it, so "zh" keeps a name whose pinyin is "zhang". A blank filter uses the
     * contacts list itself rather than a copy, so the sort below reorders the cached list in
     * place.
     */
    void filterContacts(String filter) {
        List<ContactsManager.Contact> temp = new ArrayList<ContactsManager.Contact>();
        if (StringUtils.isBlank(filter)) {
            temp = contacts;
        } else {
            temp.clear();
            for (ContactsManager.Contact c : contacts) {
                String name = c.name;
                if (name.indexOf(filter.toString()) != -1
                        || pinyinHelper.toPinyin(name).startsWith(filter.toString())) {
                    temp.add(c);
                    Logger.debug("TAGD", "联系人" + c.name, new Object[0]);
                }
            }
        }
        // Built from the filtered list, so the side bar lists only letters that have visible
        // contacts.
        updateSideBar(temp);
        Collections.sort(temp, contactComparator);
        adapter.setContacts(temp);
    }

    private void updateSideBar(List<ContactsManager.Contact> temp) {
        // The set drops duplicate letters. Ten contacts under "Z" and "#" give two sections,
        // ordered by ContactNameComparator.
        Set<String> sections = new HashSet<String>();
        for (ContactsManager.Contact c : temp) {
            sections.add(c.getSortLetter());
        }
        List<String> sectionsList = new ArrayList<String>(sections);
        Collections.sort(sectionsList, new ContactNameComparator(this));
        String[] sectiontab = new String[sectionsList.size()];
        sectiontab = (String[]) sectionsList.toArray(sectiontab);
        sideBar.setSections(sectiontab);
    }

    final void updateTitle() {
        // With three contacts picked, the title reads "已选择3人".
        if (selectedContacts.size() == 0) {
            setTitle("选择联系人");
        } else {
            setTitle("已选择" + selectedContacts.size() + "人");
        }
    }

    private void startLoader() {
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // The set is copied into an ArrayList because the intent extra takes one; its order
        // follows the set's iteration order.
        data.putParcelableArrayListExtra(EXTRA_SELECTED, new ArrayList<ContactsManager.Contact>(selectedContacts));
        setResult(RESULT_OK, data);
        finish();
    }

    public void onContactsLoaded(Loader<Cursor> loader, Cursor cursor) {
        try {
            loadContacts(cursor);
        } finally {
            if (!cursor.isClosed()) {
            }
        }
        // Re-runs the current search text against the new data, so an active filter still applies
        // after a reload.
        filterContacts(searchEdit.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        pinyinHelper = PinyinHelper.getInstance();
        contactComparator = new ContactSortComparator(this);

        contactList = (ListView) findViewById(R.id.contact_list);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        alphaDialog = (TextView) findViewById(R.id.alpha_dialog);
        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setTextView(alphaDialog);
        sideBar.setOnTouchingLetterChangedListener(new ContactSectionListener(this));

        contactList.setOnItemClickListener(new ContactItemClickListener(this));
        adapter = new ContactListAdapter(this, this);
        contactList.setAdapter(adapter);
        contactsHelper = new ContactPhotoCache(this);
        // Started only after the adapter, side bar and search field exist, because
        // onContactsLoaded uses all of them.
        startLoader();
        updateTitle();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri contactUri = ContactsProvider.CONTENT_URI;
        return new CursorLoader(this, contactUri, CONTACT_PROJECTION, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactsLoaded((Loader) loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader arg0) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_done:
                // The done item returns the selection with RESULT_OK and closes the activity.
                finishWithResult();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate. It restores the cached list and the selection, though a later load
        // clears and refills contacts.
        contacts = savedInstanceState.getParcelableArrayList(EXTRA_CACHED);
        ArrayList<ContactsManager.Contact> selected = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED);
        selectedContacts = new HashSet<ContactsManager.Contact>(selected);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selection is saved under the same key that the result intent uses.
        outState.putParcelableArrayList(EXTRA_CACHED, contacts);
        outState.putParcelableArrayList(EXTRA_SELECTED,
                new ArrayList<ContactsManager.Contact>(selectedContacts));
        super.onSaveInstanceState(outState);
    }
}

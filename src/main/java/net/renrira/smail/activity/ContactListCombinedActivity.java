/*
 * Presents a tabbed contact picker whose pages each show one slice of the group_contact_storage
 * table, and returns the contacts ticked across all pages to the caller. onCreate builds the
 * pages, then starts one loader per page whose loader id equals the page's result type (0, 1 or
 * 2). When page 1 or page 2 loads empty, the table is refilled in the background. Page 1 is filled
 * from an external contacts provider; page 2 is filled from the mail server after its URL is
 * resolved and a login succeeds. Background tasks report back through the static instance and
 * bindRow, so results are shown only while an activity is alive. onLoadFinished checks the static
 * syncing flag so that it does not start a second provider sync while one is running.
 */
package net.renrira.smail.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.AccountManager;
import net.renrira.smail.Account;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.CursorBinder;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.api.RequestCallback;
import net.renrira.smail.api.ServerApi;
import net.renrira.smail.api.ServerQueryTask;
import net.renrira.smail.groupcontact.GroupContactDatabase;
import net.renrira.smail.helper.ContactsManager;
import net.renrira.smail.helper.FileVerifier;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.provider.ContactCursor;
import net.renrira.smail.provider.ContactsProvider;
import net.renrira.smail.provider.GroupContactsProvider;
import net.renrira.smail.view.ContactListView;
import net.renrira.smail.view.ToastHelper;

import org.json.JSONObject;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements CursorBinder so the static background tasks can push finished cursors into the live
 * pager through bindRow.
 */
public class ContactListCombinedActivity extends K9Activity implements CursorBinder {

    /**
     * Intent extra key used in both directions: in the launch intent it carries a string list of
     * emails, and in the result intent a parcelable list of ContactsManager.Contact.
     */
    public static final String EXTRA_CONTACT_SELECTED = "contact_selected";
    /**
     * Intent extra carrying the account UUID; onCreate resolves it back to an Account through
     * AccountManager.
     */
    public static final String EXTRA_ACCOUNT_UUID = "account_uuid";
    private static final String GUDONG_PACKAGE = "com.unicom.gudong.client";
    private static final String BYOD_PACKAGE = "com.qihoo360.byod.info";
    private static final String RAW_CONTACTS_TABLE = "raw_contacts";
    private static final int ENCODE_KEY_LENGTH = 4;
    private static final int ENCODE_BLOCK_SIZE = 4;

    private static final Uri RAW_CONTACTS_URI = Uri.parse("content://" + BYOD_PACKAGE + "/" + RAW_CONTACTS_TABLE);

    private static final String[] RAW_CONTACTS_PROJECTION = 
            new String[] {            
            "_id",
            "name",
            "email",
            "photo_uri"
        };

    private static final String[] DISPLAY_PROJECTION = 
            new String[] {            
            "_id",
            "display_name",
            "send_to_voicemail",
            "display_name"
        };

    private static final String[] DATA_PROJECTION = 
            new String[] {            
            "_id",
            "name",
            "email",
            "photo_uri"
        };
    private static final String[] RAW_CONTACTS_PROJECTION_ENCODED = NetworkHelper.trimArray(RAW_CONTACTS_PROJECTION, 4);

    private static final String[] DISPLAY_PROJECTION_ENCODED = NetworkHelper.trimArray(DISPLAY_PROJECTION, 4);

    /**
     * Derived from DATA_PROJECTION by NetworkHelper.trimArray with 4; it is the projection that
     * every CursorLoader in ContactLoader requests.
     */
    final static String[] DATA_PROJECTION_ENCODED = NetworkHelper.trimArray(DATA_PROJECTION, 4);

    private ViewPager viewPager;

    /**
     * Created in setupPager. Its mPageIndexes drive initLoaders, and setItemData receives cursors
     * keyed by result type.
     */
    ContactPagerAdapter pagerAdapter;

    ArrayList<String> selectedEmails;

    Account account;
    /**
     * Loader ids whose first onLoadFinished has already been handled; later deliveries for the
     * same id are ignored.
     */
    ArrayList<Integer> loadedLoaderIds;

    /**
     * Set to true when a provider sync starts and back to false in that sync's onPostExecute;
     * onLoadFinished reads it before starting syncTianjiContacts.
     */
    static boolean syncing = false;

    /**
     * Starts the picker for a result under ContactListActivity.REQUEST_CODE_PICK_CONTACTS, passing
     * the account by UUID rather than as an object.
     */
    public static void launch(Activity context, Account account, ArrayList<String> selectedEmails) {
        Intent i = new Intent(context, ContactListCombinedActivity.class);
        i.putExtra(EXTRA_ACCOUNT_UUID, account.getUuid());
        i.putStringArrayListExtra(EXTRA_CONTACT_SELECTED, selectedEmails);
        context.startActivityForResult(i, ContactListActivity.REQUEST_CODE_PICK_CONTACTS);
    }

    /**
     * Set in onCreate and cleared in onDestroy. Every background task delivers its cursor through
     * it, so a result that finishes while it is null is dropped.
     */
    static CursorBinder instance = null;

    /**
     * Resolves the account's server URL if it has none, then fetches the server contact list for
     * page 2; refresh only controls whether a failed login shows a toast.
     */
    public static void loadAccountContacts(final Account account, final boolean refresh) {
        if(TextUtils.isEmpty(account.getServerUrl())) {
            // 若字段为空需先按邮箱域名查询服务器获取该值，才能进一步获取联系人。
            String serverUrl = account.getEmail().split("@")[1].trim();
            // The lookup key is the text after the first '@' (up to any second '@'), trimmed; the
            // email must contain '@' or split leaves no index 1.
            ServerQueryTask queryTask = new ServerQueryTask(Secmail.getInstance(), serverUrl, new RequestCallback() {
                @Override
                public void falied() {
                    // On failure this only logs; nothing is bound, so page 2 keeps whatever it
                    // already showed.
                    Log.e("ServerQueryTask", "falied: ");
                }
                @Override
                public void success(String msg) {
                    account.setServerUrl(msg);
                    // Calls back in with the server URL now set, so the second pass goes to
                    // queryServerContacts instead of querying again.
                    loadAccountContacts(account, refresh);
                }
                @Override
                public void finish() {
                }
            });
            queryTask.execute();
        }else {
            queryServerContacts(account, refresh);
        }
    }

    private boolean checkPermission(String permission) {
        return FileVerifier.hasPermission(this, permission);
    }

    /**
     * Rebuilds the tianji rows from the external provider by querying raw contact ids and then one
     * data query per id, and finally binds the result to page 1.
     */
    public static void syncLocalContacts(){
        syncing = true;
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... arg0) {
                ContactCursor contact = null;
                try {
                    SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
                    ContentResolver cr = Secmail.getInstance().getContentResolver();
                    // Only raw contact ids are read here; names and emails come from the per-id
                    // data query below.
                    Cursor rawContacts = cr.query(Uri.parse("content://com.qihoo360.byod.info/raw_contacts"), new String[] {
                                ContactsContract.RawContacts._ID
                            }, null, null, null);
                    if (rawContacts != null) {
                        contact = new ContactCursor();
                        while (rawContacts.moveToNext()) {
                            int raw_id = rawContacts.getInt(0);
                            Cursor data = cr.query(Uri.parse("content://com.qihoo360.byod.info/data"), new String[] {
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, ContactsContract.Data.MIMETYPE
                            }, ContactsContract.Data.RAW_CONTACT_ID
                            + "= " + raw_id,
                            null,
                            null);
                            ArrayList<String> emails = new ArrayList<String>();
                            String name = null;
                            // A null data cursor ends the whole scan, not just this contact;
                            // contacts collected so far are still written below.
                            if (data == null) {
                                break;
                            }
                            while (data.moveToNext()) {
                                String data1 = data.getString(0);
                                String mime = data.getString(1);
                                // Each data row is classified by its MIME type: the name item
                                // gives the display name, and each email item adds one address.
                                if ("vnd.android.cursor.item/name".equals(mime)) {
                                    name = data1;
                                }else if ("vnd.android.cursor.item/email_v2".equals(mime)) {
                                    emails.add(data1);
                                }
                            }
                            data.close();
                            // Contacts with no name row are skipped. A named contact gets one row
                            // per email, or a single placeholder row when it has no email.
                            if (name != null) {
                                for (String email : emails) {
                                    addContactRow(contact, name, email);
                                }
                                if(emails.size() == 0){
                                    addContactRow(contact, name, "暂无邮箱");
                                }
                            }
                        }
                        rawContacts.close();

                        // Old rows of type tianji are deleted only after the provider scan has
                        // finished, and just before the fresh rows are inserted.
                        Secmail.getInstance().getContentResolver().delete(GroupContactsProvider.CONTENT_URI, "type = ?", new String[] {
                            "tianji"
                        });
                        final GroupContactDatabase database = new GroupContactDatabase(Secmail.getInstance());
                        SQLiteDatabase db = database.openWritable();
                        db.beginTransaction();
                        // Walks the rows that addContactRow built, where column 1 is the display
                        // name and column 2 the email. Owner is empty because these rows belong to
                        // no account.
                        while (contact.moveToNext()) {
                            ContentValues values = new ContentValues();
                            String name = contact.getString(1);
                            String user = contact.getString(2);
                            values.put("name", name);
                            values.put("email", user);
                            values.put("photo_uri", "");
                            values.put("owner", "");
                            values.put("type", "tianji");
                            // Each insert failure is swallowed, so one bad row neither stops the
                            // loop nor keeps the transaction from being marked successful.
                            try {
                                db.insert("group_contact_storage", null, values);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.close();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    contact = null;
                }
                return contact;
            }
            @Override
            protected void onPostExecute(Cursor cursor) {
                // Runs on the main thread: it binds the cursor to page 1, even when the cursor is
                // null, and then clears syncing.
                if (instance != null) {
                    instance.bindRow(cursor, null, 1);
                }
                syncing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the account's address list from the server with the session from login, stores it as
     * this account's group rows, and binds it to page 2.
     */
    private static void addEmailContact(final Account account, final String sid, final String cookie) {
        new AsyncTask<Void, Void, ContactCursor>() {
            // Replaces this account's group rows by deleting those with this owner and type group,
            // then inserting the list in one transaction. One ContentValues is reused because
            // every key is put again on each pass. A contact without a name is stored under its
            // email.
            private void saveGroupContacts(List<ContactVar> list) {
                ContentValues values = new ContentValues();
                Secmail.getInstance().getContentResolver().delete(GroupContactsProvider.CONTENT_URI, "owner = ? and type = ?", new String[] {
                    account.getEmail(),
                    "group"
                });
                final GroupContactDatabase database = new GroupContactDatabase(Secmail.getInstance());
                SQLiteDatabase db = database.openWritable();
                db.beginTransaction();
                int index = 0;
                for (ContactVar contact : list) {
                    String name = StringUtils.isEmpty(contact.name) ? contact.email : contact.name;
                    values.put("name", name);
                    values.put("email", contact.email);
                    values.put("photo_uri", "");
                    values.put("owner", account.getEmail());
                    values.put("type", "group");
                    try {
                        db.insert("group_contact_storage", null, values);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    index++;
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
            private void addToCursor(ContactCursor cursor, List<ContactVar> list) {
                for (ContactVar contact : list) {
                     addContactRow(cursor, contact.name, contact.email);
                }
            }
            @Override
            protected ContactCursor doInBackground(Void... params) {
                try {
                    ContactCursor cursor =  new ContactCursor();
                    // The server URL, session id and cookie from the login step are all passed. A
                    // null response makes the task return null instead of an empty cursor.
                    String res = ServerApi.listExAddresses(null, account.getServerUrl(), sid, null, cookie);
                    if (res != null) {
                        ContactResult result = new Gson().fromJson(res, ContactResult.class);
                        // Only code S_OK fills the cursor. Any other code returns an empty cursor,
                        // which page 2 then shows as empty.
                        if (result != null && "S_OK".equals(result.code)) {
                            addToCursor(cursor, result.var);
                            try {
                                // The account is marked synced only when saving completes. A save
                                // failure still leaves the fetched rows in the returned cursor.
                                saveGroupContacts(result.var);
                                account.markGroupContactsSynced();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            
                        }
                    }else {
                        cursor = null;
                    }
                    return cursor;
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
                
            }
            @Override
            protected void onPostExecute(ContactCursor cursor) {
                // bindRow drops this cursor unless the account's UUID matches the activity's
                // account.
                if (instance != null) {
                    instance.bindRow(cursor, account, 2);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Logs in through AutoConfigTask using the server URL as the login name. On success it hands
     * the session id and cookie to addEmailContact; on failure page 2 is bound to null.
     */
    private static void queryServerContacts(final Account account, final boolean isRefresh) {
        String loginName = account.getServerUrl();
        String password = account.getPassword();
        try {
            AutoConfigTask configTask = new AutoConfigTask(null, loginName, account.getEmail(), password, new RequestCallback() {
                @Override
                public void falied() {
                    // The failure toast appears only for a user-requested refresh; in every case
                    // page 2 receives a null cursor.
                    if (isRefresh) {
                        ToastHelper.getInstance(Secmail.getInstance()).showShortToast(Secmail.getInstance().getString(R.string.pager_title_secmail_fail));
                    }
                    if (instance != null) {
                        instance.bindRow(null, account, 2);
                    }
                }
                @Override
                public void success(String msg) {
                    try {
                        // Expects a body with a var object holding sid. The cookie sits at the top
                        // level and is optional, and optString gives an empty string when it is
                        // absent. A parse failure takes the same path as a failed login.
                        JSONObject object = new JSONObject(msg);
                        JSONObject object2 = object.getJSONObject("var");
                        String sid = object2.getString("sid");
                        String cookie = object.optString("cookie");
                        addEmailContact(account, sid, cookie);
                    }catch (Exception e) {
                        e.printStackTrace();
                        falied();
                    }
                }
                @Override
                public void finish() {
                    
                }
            });
            configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Appends a row in projection order: empty id, display name, email, empty photo uri. When name
     * is null or empty the email fills the name column, so a contact with no name shows its
     * address.
     */
    private static void addContactRow(ContactCursor cursor, String name, String email) {
        List<Object> row = new ArrayList<Object>();
        row.add("");
        row.add(StringUtils.isEmpty(name) ? email : name);
        row.add(email);
        row.add("");
        cursor.appendRow(row);
    }
    
    /**
     * Does the same job as syncLocalContacts, but with a single data query sorted by raw contact
     * id instead of one query per contact. Consecutive rows are grouped into TianjiContactVar
     * entries.
     */
    public static void syncTianjiContacts(){
        syncing = true;
        new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... arg0) {
                ContactCursor contact = null;
                try {
                    SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
                    ContentResolver cr = Secmail.getInstance().getContentResolver();
                    // Sorting by raw contact id is what lets the loop below treat a change of id
                    // as the end of one contact.
                    Cursor data = cr.query(Uri.parse("content://com.qihoo360.byod.info/data"), new String[] {
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.Data.MIMETYPE
                        }, null, null, ContactsContract.Data.RAW_CONTACT_ID);
                    if (data == null) {
                        return contact;
                    }
                    contact = new ContactCursor();
                    List<TianjiContactVar> list = new ArrayList<>();
                    String raw_id = "";
                    TianjiContactVar var = null;
                    while (data.moveToNext()) {
                        String nextRawId = data.getString(0);
                        // A change of id closes the previous contact. For rows (5, name Ann), (5,
                        // email a), (7, name Bob), reaching id 7 stores Ann with [a]; Bob is
                        // stored after the loop with the placeholder list.
                        if (!nextRawId.equals(raw_id)) {
                            if (var != null) {
                                if (var.emaillist == null) {
                                    var.emaillist = new ArrayList<String>();
                                    var.emaillist.add("暂无邮箱");
                                }
                                list.add(var);
                            }
                            var = new TianjiContactVar();
                            raw_id = nextRawId;
                        }
                        String data1 = data.getString(1);
                        String mime = data.getString(2);
                        if ("vnd.android.cursor.item/name".equals(mime)) {
                            // A contact whose name row is missing keeps a null name, and
                            // addContactRow then shows its email as the name. Unlike in
                            // syncLocalContacts, such a contact is not skipped.
                            var.name = data1;
                        }else if ("vnd.android.cursor.item/email_v2".equals(mime)) {
                            if (var.emaillist == null) {
                                var.emaillist = new ArrayList<String>();
                            }
                            var.emaillist.add(data1);
                        }
                    }
                    // The loop flushes only on an id change, so the last contact is added here.
                    // The count check stops an empty cursor from reaching a null var.
                    if (data.getCount() != 0) {
                        if (var.emaillist == null) {
                            var.emaillist = new ArrayList<String>();
                            var.emaillist.add("暂无邮箱");
                        }
                        list.add(var);
                    }
                    // Each contact expands to one row per email, in the order the provider
                    // returned them.
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < list.get(i).emaillist.size(); j++) {
                            addContactRow(contact , list.get(i).name, list.get(i).emaillist.get(j));
                        }
                    }
                    data.close();
                    // Same replace step as syncLocalContacts: delete all tianji rows, then insert
                    // the new ones in one transaction while ignoring failed inserts.
                    Secmail.getInstance().getContentResolver().delete(GroupContactsProvider.CONTENT_URI, "type = ?", new String[] {
                        "tianji"
                    });
                    final GroupContactDatabase database = new GroupContactDatabase(Secmail.getInstance());
                    SQLiteDatabase db = database.openWritable();
                    db.beginTransaction();
                    while (contact.moveToNext()) {
                        ContentValues values = new ContentValues();
                        String name = contact.getString(1);
                        String user = contact.getString(2);
                        values.put("name", name);
                        values.put("email", user);
                        values.put("photo_uri", "");
                        values.put("owner", "");
                        values.put("type", "tianji");
                        try {
                            db.insert("group_contact_storage", null, values);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                    
                }catch (Exception e) {
                    e.printStackTrace();
                    contact = null;
                }
                return contact;
            }
            @Override
            protected void onPostExecute(Cursor cursor) {
                if (instance != null) {
                    instance.bindRow(cursor, null, 1);
                }
                syncing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The three parallel lists describe the pages in order, and indexes holds each page's result
     * type, which later becomes its loader id. For example, with the lanxin page disabled and a
     * secmail account, positions 0 and 1 carry types 0 and 2.
     */
    private void setupPager() {
        final Resources resources = getResources();
        final String frequentTitle = resources.getString(R.string.pager_title_frequent_contacts);
        final String lanxinTitle = resources.getString(R.string.pager_title_lanxin_contacts);
        final String secmailTitle = resources.getString(R.string.pager_title_secmail_contacts);

        final List<ContactListView> views = new ArrayList<ContactListView>();
        final List<String> titles = new ArrayList<String>();
        final List<Integer> indexes = new ArrayList<Integer>();
        //频繁联系人列表是必须有的，固定index为0
        views.add(new ContactListView(this));
        titles.add(frequentTitle);
        indexes.add(0);
        //天际证书列表
        if (Secmail.isLanxinEnabled()) {
            views.add(new ContactListView(this));
            titles.add(lanxinTitle);
            indexes.add(1);
        }

        //有密信账号时才显示密信联系人列表
          if(hasSecmailAccount()){
            views.add(new ContactListView(this));
            titles.add(secmailTitle);
            indexes.add(2);
          }

        pagerAdapter = new ContactPagerAdapter(this, views);
        pagerAdapter.mPageTitles = titles;
        pagerAdapter.mPageIndexes = indexes;
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * True when the server URL contains secmail, or the email from its '@' onward does. With no
     * account it returns false, so the page 2 tab is not built.
     */
    private boolean hasSecmailAccount(){
        if (this.account != null) {
            String loginName = this.account.getServerUrl();
            String email = this.account.getEmail();
            if (loginName != null && loginName.contains("secmail")
                    || email.substring(email.indexOf("@")).contains("secmail")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Creates one loader per page, with the loader id equal to the result type, so onCreateLoader
     * and onLoadFinished can branch on the id. initLoader reuses an existing loader with the same
     * id instead of creating a new one.
     */
    private void initLoaders() {
        for( int resultType : pagerAdapter.mPageIndexes ){
            final ContactLoader loader = new ContactLoader(this, resultType);
            final LoaderManager manager = getLoaderManager();
            manager.initLoader(resultType, null, loader);
        }
    }

    /**
     * Merges the selections from every page in page order and drops contacts already collected
     * according to equals, so a contact ticked on two pages is returned once. The list goes back
     * under EXTRA_CONTACT_SELECTED with RESULT_OK, and the activity closes.
     */
    @SuppressWarnings("unchecked")
    private void returnSelectedContacts() {
        final Intent intent = new Intent();
        final ArrayList<ContactsManager.Contact> selectedItems = new ArrayList<ContactsManager.Contact>();

        for (ContactListView listView : pagerAdapter.mListViews) {
            final ArrayList<ContactsManager.Contact> selectedContacts =
                    new ArrayList<ContactsManager.Contact> (listView.getSelected());
            for( ContactsManager.Contact contact : selectedContacts) {
                if(!selectedItems.contains(contact))
                    selectedItems.add(contact);
            }
        }

        intent.putParcelableArrayListExtra(EXTRA_CONTACT_SELECTED, selectedItems );

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Entry point for the background tasks. Type 2 results are shown only when the given account's
     * UUID matches this activity's account, and that account must be non-null. Type 1 is shown
     * unconditionally, and other types are ignored.
     */
    @Override public void bindRow(Cursor cursor, Account account, int resultType) {
        if (resultType == 2) {
            if (account.getUuid().equals(this.account.getUuid())) {
                pagerAdapter.setItemData(2, cursor);
            }
        }else if (resultType == 1) {
            pagerAdapter.setItemData(1, cursor);
        }
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Publishes this activity as instance before building the pages. setupPager must run before
     * initLoaders because initLoaders reads pagerAdapter.mPageIndexes. A failure in either is
     * caught and logged, which leaves the screen without pages or loaders.
     */
    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list_combined);
        instance = this;

        setTitle(R.string.title_activity_contact_title);

        viewPager = (ViewPager) findViewById(R.id.pager);
        loadedLoaderIds = new ArrayList<Integer>();
        final Intent intent = getIntent();
        selectedEmails = intent.getStringArrayListExtra(EXTRA_CONTACT_SELECTED);
        String accountUuid = intent.getStringExtra(EXTRA_ACCOUNT_UUID);
        account = AccountManager.getInstance(this).getAccount(accountUuid);

        try {
            setupPager();
            initLoaders();
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The inflated menu supplies the action_done item handled in onOptionsItemSelected.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list_combined, menu);
        return true;
    }

    /**
     * Loader callbacks shared by all pages; the loader id chooses both the query and what happens
     * when it returns.
     */
    class ContactLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        final ContactListCombinedActivity activity;
        private Uri uri;

        public ContactLoader(ContactListCombinedActivity activity, int resultType) {
            this.activity = activity;
            this.uri = ContactsProvider.CONTENT_URI;

            // Result types 0, 1 and 2 all read GroupContactsProvider; ContactsProvider remains
            // only for any other value.
            if (resultType == 0) {
                this.uri = GroupContactsProvider.CONTENT_URI;
            }else if (resultType == 1) {
                this.uri = GroupContactsProvider.CONTENT_URI;
            }else if (resultType == 2) {
                this.uri = GroupContactsProvider.CONTENT_URI;
            }
        }

        /**
         * Each id filters the same table: 0 reads rows of type email, 1 rows of type tianji, and 2
         * this account's rows of type group. An unknown id returns null.
         */
        @Override public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
            Loader<Cursor> loader = null;
            if( loaderId == 0 ) {
                return new CursorLoader(activity,
                        uri,
                        DATA_PROJECTION_ENCODED,
                        "type = ? ",
                        new String[] {"email"}, null);
            }else if (loaderId == 1) {
                return new CursorLoader(activity,
                        uri,
                        DATA_PROJECTION_ENCODED,
                        "type = ? ",
                        new String[] {"tianji"}, null);
            }else if (loaderId == 2){
                return new CursorLoader(activity,
                        uri,
                        DATA_PROJECTION_ENCODED,
                        "owner = ? and type = ? ",
                        new String[] {
                            activity.account.getEmail(),
                            "group"
                        }, null);
            }

            return loader;
        }

        @Override public void onLoaderReset(Loader<Cursor> arg0) {
            /* no op */
        }

        /**
         * Only the first result for each loader id is handled, so later reloads of the same loader
         * do not reach the pager or start another fetch.
         */
        @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            boolean unique = true;
            for (int i = 0; i < loadedLoaderIds.size(); i++) {
                if(loadedLoaderIds.get(i) == loader.getId()) unique = false;
            }
            if(unique) {
                loadedLoaderIds.add(loader.getId());
                if( loader.getId() == 0 ) {
                    // load frequent contacts
                    activity.pagerAdapter.setItemData(0, cursor);
                }else if (loader.getId() == 1) {
                    // An empty page 1 starts a provider sync unless one is already running; the
                    // sync's result arrives through bindRow rather than through this loader.
                    if (cursor == null || cursor.getCount() == 0 ) {
                        if (!syncing) {
                            syncTianjiContacts();
                        }
                    }else {
                        activity.pagerAdapter.setItemData(1, cursor);
                    }
                }else if (loader.getId() == 2) {
                    if (cursor == null || cursor.getCount() == 0) {
                        // An empty page 2 fetches from the server with refresh false, so a failed
                        // login shows no toast.
                        loadAccountContacts(activity.account, false);
                    }else {
                        activity.pagerAdapter.setItemData(2, cursor);
                    }
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing instance means that later task results go nowhere instead of into a destroyed
        // activity.
        instance = null;
    }

    /**
     * Home behaves like back and sets no result; the done action returns the selection.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if (id == android.R.id.home) { onBackPressed(); }
        else if (id == R.id.action_done){ returnSelectedContacts(); }
        else { return super.onOptionsItemSelected(item); }
        return true;
    }
    
}

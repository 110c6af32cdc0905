package net.renrira.smail.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import net.renrira.smail.mail.EmailAddress;

import java.util.ArrayList;

/**
 * Wraps contacts-provider queries and the intents that open the contacts app.
 */
public class AddressBookHelper {
	protected Context context;

	protected ContentResolver resolver;

	/**
	 * Null means not yet checked. isPickerAvailable fills this in once and reuses it.
	 */
	protected Boolean pickerAvailable;

	protected static final int LOOKUP_BY_EMAIL = 1;

	protected static final int LOOKUP_BY_CONTACT_ID = 2;

	protected static final int LOOKUP_BY_NAME = 3;

	/**
	 * Most-contacted first, then by name, with _id keeping the order stable among ties.
	 */
	protected static final String SORT_ORDER = "times_contacted DESC, display_name, _id";

	/**
	 * The getters read these columns by index: 1 is display_name, 2 is data1 (the address) and 3
	 * is contact_id. Reordering this array breaks getDisplayName, getEmailAddress and
	 * markContacted.
	 */
	protected static final String[] PROJECTION = { "_id", "display_name",
			"data1", "contact_id" };

	public static AddressBookHelper create(Context c) {
		return new AddressBookHelper(c);
	}

	protected AddressBookHelper(Context context) {
		this.context = context;
		resolver = context.getContentResolver();
	}

	/**
	 * Exact-address lookup. Encoding keeps the query a single path segment. The cursor may be
	 * null.
	 */
	private Cursor queryEmailByLookup(String query) {
		Uri uri = Uri.withAppendedPath(
				ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
				Uri.encode(query));

		Cursor cursor = null;
		cursor = resolver.query(uri, PROJECTION, null, null, SORT_ORDER);

		return cursor;
	}

	/**
	 * Create an Intent representing the picker activity.
	 * 
	 * @return the intent
	 */
	public Intent createPickIntent() {
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Intent intent = new Intent(Intent.ACTION_PICK, uri);

		return intent;
	}

	/**
	 * Given a query string, prepare a cursor of the email addresses that match
	 * 
	 * @param query
	 *            any string, name or email address or partial frangment of
	 *            either, or null for no restriction
	 * @return a cursor over the rows found including display name, address,
	 *         address type and contact id, or null if no query could not be
	 *         executed
	 */
	public Cursor queryEmailsByFilter(CharSequence query) {
		// Null becomes an empty filter.
		if (query == null) {
			query = "";
		} else {
			query = query.toString();
		}

		Cursor cursor = null;
		Uri filterUri = ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;
		Uri uri = Uri.withAppendedPath(filterUri, Uri.encode(query.toString()));

		cursor = resolver.query(uri, PROJECTION, null, null, SORT_ORDER);

		if (cursor != null) {
			// Reading the count makes the cursor run its query here; the value itself is unused.
			int ignore = cursor.getCount();
		}

		return cursor;
	}

	/**
	 * Extract the name of the contact pointed to by the current cursor position
	 * 
	 * @param c
	 *            the cursor of rows returned by queryEmailsByFilter()
	 * @return the display name of the contact
	 */
	public String getDisplayName(final Cursor c) {
		// Column 1 is display_name; the cursor must be positioned on a row.
		return c.getString(1);
	}

	/**
	 * Extract the email address of the contact pointed to by the current cursor
	 * position
	 * 
	 * @param c
	 *            the cursor of rows returned by queryEmailsByFilter()
	 * @return the email address of the contact
	 */
	public String getEmailAddress(final Cursor c) {
		// Column 2 is data1, which holds the address on Email rows.
		return c.getString(2);
	}

	/**
	 * Get the email addresses for the contact that was selected
	 * 
	 * @param data
	 *            the intent returned by the picker activity
	 * @return an array of email addresses associated with the given contact, or
	 *         null
	 */
	public ContactEmails getContactEmails(Intent data) {
        // The outer finally closes the cursor on every path, including the early null returns.
        Cursor cursor = null;
        
        try{        	
        	ArrayList<String> emails = new ArrayList<String>();
        	String          name = null;
        	Uri             uri;
        	String          id;
        	
        	try {
    			uri = data.getData();
    			// The picked contact URI's last segment is used as the contact_id to match Email
    			// rows.
    			id = uri.getLastPathSegment();
    			String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
    			String[] selectionArgs = new String[] { id };
    			cursor = resolver.query(
    					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
    					PROJECTION, where, selectionArgs, null);
    			if (cursor == null) {
    				return null;            
    			}
    			
    			while (cursor.moveToNext()) {
    				String email;
    				email = cursor.getString(2);
    				if (email != null) {
    					emails.add(email);
    				}
    				// Keeps the first non-null display name found.
    				if (name == null) {
    					name = cursor.getString(1);
    				}
    			}
    			
    			// Returns null for a contact without addresses, as it does for any exception.
    			if (emails.size() == 0) {
    				return null;
    			}
    			
    			// No display name is not ideal, this is to provide some
    			// sufficient results.
    			if (name == null) {
    				// Falls back to the first address.
    				name = emails.get(0);
    			}
    			
    			return new ContactEmails(name, emails);
    		} catch (Exception e) {
    			Logger.e("secmail", "Failed to get email data", e);
    			return null;
    		}
        }finally{        
            NetworkHelper.closeCursor(cursor);   
        }
	} 
	

	/**
	 * Open the contacts app to insert or edit a contact, prefilled with the
	 * given value as its email address.
	 * 
	 * @param email
	 *            the URI-encoded value to prefill
	 */
	public void insertContact(String email) {
	   	// The value is URI-decoded before prefilling. NEW_TASK lets this start from a non-Activity
	   	// context.
	   	Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
       	i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE); 
        i.putExtra(ContactsContract.Intents.Insert.EMAIL, Uri.decode(email)); 
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * Show an existing contact.
	 * 
	 * @param address
	 *            an email address of a contact
	 */
	public void showContact(EmailAddress address){
		Uri uri = Uri.fromParts("mailto", address.getAddress(), null); 
		// The contact is looked up by mailto URI. The full address string is the create
		// description, and the name extra is added only when there is a personal part.
		Intent i = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT"); 
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		i.setData(uri);
		String description = address.toString();
        i.putExtra("com.android.contacts.action.CREATE_DESCRIPTION", description); 
        String name = address.getPersonal();
        if (name != null){
	        i.putExtra("name",name);
        }
		context.startActivity(i);
	}	
	
	/**
	 * 将地址簿中的联系人最近联系次数加1
	 * 
	 * @param addresses
	 */
	public void markContacted(EmailAddress[] addresses){
		// Marks the contact_id of the first lookup row. Addresses with no match are skipped.
		for (EmailAddress address:addresses){
			Cursor cursor = null;
			cursor = queryEmailByLookup(address.getAddress());
	
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					long personId = cursor.getLong(3);
					ContactsContract.Contacts.markAsContacted(resolver, personId);
				}
				cursor.close();
			}
		}
	}

	/**
	 * Determine whether the given email address already exists in the contacts
	 * DB.
	 * 
	 * @param email
	 *            an email address
	 * @return true if the address was found in the contacts DB
	 */
	public boolean hasEmail(String email) {
		boolean found = false;
		// Any matching row counts as found; a null cursor means not found.
		Cursor cursor = queryEmailByLookup(email);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				found = true;
			}
			cursor.close();
		}
		return found;
	}

	/**
	 * 以现手机地址簿，确定此email联系人的显示名称
	 * 
	 * @param email
	 * @return 返回要显示的联系人名称。如果地址簿中无此联系人，返回null。
	 */
	public String getDisplayNameFor(String email) {
		String result = null;

		// A null email returns null without querying.
		if ((email != null)) {
			Cursor cursor = null;
			cursor = queryEmailByLookup(email);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = getDisplayName(cursor);
				}
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Perform any 1-time lookups and work out which features are available on
	 * this device
	 * 
	 * @return true iff contacts DB options intent resolves
	 */
	public boolean isPickerAvailable() {
		// Queries the package manager only once per helper instance.
		if (pickerAvailable == null) {
			pickerAvailable = !context.getPackageManager()
					.queryIntentActivities(createPickIntent(), 0).isEmpty();
		}
		return pickerAvailable;
	}

	/**
	 * Fetch a lookup Uri for the contact corresponding to the given email
	 * address.
	 * 
	 * @param emailAddr
	 *            an optional email address of the corresponding contact
	 * @return always null
	 */
	public Uri getLookupUri(String emailAddr) {

		return null;
	}

}

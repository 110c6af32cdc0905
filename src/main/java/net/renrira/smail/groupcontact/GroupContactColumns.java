/*
 * Column names shared by the group contact table schema, the rows copied from contact_storage and
 * the ContentValues keys used for inserts.
 */
package net.renrira.smail.groupcontact;

public interface GroupContactColumns {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_PHOTO_URI = "photo_uri";
    public static final String COLUMN_OWNER = "owner";
    public static final String COLUMN_TYPE = "type";
}

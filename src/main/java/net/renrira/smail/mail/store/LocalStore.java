/*
 * Keeps one LocalStore per account uuid in a static map, built under the class lock and opened
 * before it is cached. Every query goes through getDatabase, which asks the SQLiteOpenHelper for a
 * writable connection and turns open failures into StorageUnavailableException. Folders come back
 * as LocalFolder objects built from a name alone. Pending commands are queued in a table whose id
 * gives their order. delete drops the cached instance first, then closes and removes the database
 * and body files, then signals provider observers.
 */
package net.renrira.smail.mail.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.provider.EmailProvider;

/**
 * An account's local copy of its mail: one SQLite database per account (folders, messages with
 * their flags, headers, attachments and the pending-command queue) plus one file per message
 * body holding the message as it was received.
 */
public class LocalStore {
    /**
     * Passed to the helper as the schema version; a database stored with a lower number makes the
     * helper call onUpgrade when it opens.
     */
    public static final int DB_VERSION = 1;
    /**
     * Keyed by account uuid and guarded by the LocalStore class lock, which getInstance holds as a
     * static synchronized method and delete takes explicitly.
     */
    private static final Map<String, LocalStore> INSTANCES = new HashMap<String, LocalStore>();

    final Account account;
    final Context context;
    private final String uuid;
    private final DatabaseHelper helper;
    private final File messageDirectory;

    private LocalStore(Account account, Context context) {
        this.account = account;
        // The store lives on in INSTANCES, so it holds the application context rather than the
        // caller's, falling back to the given one when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uuid = account.getUuid();
        helper = new DatabaseHelper(this.context, uuid + ".db");
        // getDatabasePath puts the body directory beside the database: for uuid "a1" the database
        // is "a1.db" and the directory is "a1.db_att".
        messageDirectory = this.context.getDatabasePath(uuid + ".db_att");
    }

    /** The one store of the account, opened on first use. */
    public static synchronized LocalStore getInstance(Account account, Context context) throws MessagingException {
        LocalStore store = INSTANCES.get(account.getUuid());
        if (store == null) {
            store = new LocalStore(account, context);
            // Opening before caching means a failed open throws out of getInstance and leaves
            // nothing in the map, so the next call tries again.
            store.getDatabase();
            INSTANCES.put(account.getUuid(), store);
        }
        return store;
    }

    /** The account's database; EmailProvider queries it. */
    public SQLiteDatabase getDatabase() throws StorageUnavailableException {
        try {
            // The helper runs onCreate when the file is new and reuses its open connection on
            // later calls.
            return helper.getWritableDatabase();
        } catch (SQLException e) {
            throw new StorageUnavailableException("Database of account " + uuid + " cannot be opened", e);
        }
    }

    public Account getAccount() {
        return account;
    }

    File getMessageFile(long messageId) {
        // Files are named by message row id, e.g. id 42 maps to messageDirectory/42.
        return new File(messageDirectory, Long.toString(messageId));
    }

    File getMessageDirectory() {
        return messageDirectory;
    }

    /** A folder by name; it need not exist yet (see LocalFolder.create). */
    public LocalFolder getFolder(String name) {
        // No database access here, so an unknown name still yields a folder object.
        return new LocalFolder(this, name);
    }

    public LocalFolder getFolderById(long folderId) throws MessagingException {
        Cursor cursor = getDatabase().rawQuery("SELECT name FROM folders WHERE id = ?",
                new String[] { Long.toString(folderId) });
        try {
            // An unknown id throws instead of returning null.
            if (!cursor.moveToFirst()) {
                throw new MessagingException("No folder with id " + folderId);
            }
            return new LocalFolder(this, cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /** Every folder stored for the account, by name. */
    public List<LocalFolder> getFolders(boolean forceListAll) throws MessagingException {
        List<LocalFolder> folders = new ArrayList<LocalFolder>();
        // Sorted with SQLite's default binary collation, so uppercase names come before lowercase
        // ones.
        Cursor cursor = getDatabase().rawQuery("SELECT name FROM folders ORDER BY name", null);
        try {
            while (cursor.moveToNext()) {
                folders.add(new LocalFolder(this, cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return folders;
    }

    /** Removes the account's database and message files. */
    public void delete() {
        synchronized (LocalStore.class) {
            // Removing the entry first means a later getInstance builds a fresh store instead of
            // returning this closed one.
            INSTANCES.remove(uuid);
        }
        helper.close();
        // Context.deleteDatabase also removes the database's journal files.
        context.deleteDatabase(uuid + ".db");
        // listFiles gives null when the directory is missing or unreadable; files are removed
        // first because File.delete only removes an empty directory.
        File[] files = messageDirectory.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        messageDirectory.delete();
        notifyChange();
    }

    public void addPendingCommand(SyncCommand command) throws MessagingException {
        ContentValues values = new ContentValues();
        values.put("command", command.command);
        // A null argument array is stored as an empty string.
        values.put("arguments", TextUtils.join("\n", command.arguments == null ? new String[0] : command.arguments));
        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // command's id.
        command.id = getDatabase().insert("pending_commands", null, values);
    }

    /** The queued commands, oldest first. */
    public List<SyncCommand> getPendingCommands() throws MessagingException {
        List<SyncCommand> commands = new ArrayList<SyncCommand>();
        Cursor cursor = getDatabase().rawQuery("SELECT id, command, arguments FROM pending_commands ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                SyncCommand command = new SyncCommand();
                command.id = cursor.getLong(0);
                command.command = cursor.getString(1);
                String arguments = cursor.getString(2);
                // The limit -1 keeps trailing empty strings, so "a\n" reads back as two arguments,
                // "a" and ""; an empty stored string reads back as no arguments.
                command.arguments = TextUtils.isEmpty(arguments) ? new String[0] : arguments.split("\n", -1);
                commands.add(command);
            }
        } finally {
            cursor.close();
        }
        return commands;
    }

    public void removePendingCommand(SyncCommand command) throws MessagingException {
        // Matches on id alone, so a copy loaded by getPendingCommands removes the same row.
        getDatabase().delete("pending_commands", "id = ?", new String[] { Long.toString(command.id) });
    }

    /** Tells EmailProvider's cursors of this account to reload. */
    void notifyChange() {
        // Observers registered on this URI, or on a parent URI with descendants included, hear the
        // change.
        Uri uri = Uri.withAppendedPath(EmailProvider.CONTENT_URI, "account/" + uuid + "/messages");
        context.getContentResolver().notifyChange(uri, null);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE name makes a second folder row with the same name fail to insert.
            db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, last_updated INTEGER,"
                    + " visible_limit INTEGER, push_state TEXT, path_prefix TEXT, sync_key TEXT)");
            // flags holds flag names joined with ',', which LocalMessage.load splits;
            // attachment_count and the state columns start at 0.
            db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, folder_id INTEGER, uid TEXT,"
                    + " subject TEXT, date INTEGER, internal_date INTEGER, flags TEXT, sender_list TEXT,"
                    + " to_list TEXT, cc_list TEXT, bcc_list TEXT, reply_to_list TEXT, message_id TEXT,"
                    + " thread_root INTEGER, mime_type TEXT, preview TEXT, text_content TEXT, html_content TEXT,"
                    + " attachment_count INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, read INTEGER DEFAULT 0,"
                    + " flagged INTEGER DEFAULT 0, answered INTEGER DEFAULT 0, forwarded INTEGER DEFAULT 0)");
            // Serves lookups of a uid within one folder.
            db.execSQL("CREATE INDEX msg_folder_uid ON messages (folder_id, uid)");
            db.execSQL("CREATE INDEX msg_thread ON messages (thread_root)");
            db.execSQL("CREATE INDEX msg_message_id ON messages (message_id)");
            db.execSQL("CREATE TABLE headers (id INTEGER PRIMARY KEY, message_id INTEGER, name TEXT, value TEXT)");
            db.execSQL("CREATE INDEX header_message ON headers (message_id)");
            db.execSQL("CREATE TABLE attachments (id INTEGER PRIMARY KEY, message_id INTEGER, name TEXT,"
                    + " mime_type TEXT, size INTEGER, content_id TEXT, content_disposition TEXT)");
            db.execSQL("CREATE TABLE pending_commands (id INTEGER PRIMARY KEY, command TEXT, arguments TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

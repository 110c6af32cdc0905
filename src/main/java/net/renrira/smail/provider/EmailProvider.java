/*
 * Builds one SQL statement per query over the messages-with-folder subquery, from the matched URI,
 * the projection, the caller's selection and the sort order. It runs that statement on the
 * account's local store database. Bind arguments are collected in the order their placeholders
 * appear: account_uuid values first, then the thread root, then selectionArgs. Every cursor is
 * registered for notification on the account's messages URI, so a change notified there reaches
 * cursors of all three kinds.
 */
package net.renrira.smail.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.mail.MessagingException;

/**
 * Read-only view of the accounts' local stores for the message lists:
 * <ul>
 * <li>account/&lt;uuid&gt;/messages: one row per message;</li>
 * <li>account/&lt;uuid&gt;/messages/threaded: one row per thread, carrying the newest message's
 * columns, the thread root as "id" and the number of messages as "thread_count";</li>
 * <li>account/&lt;uuid&gt;/thread/&lt;root id&gt;: the messages of one thread.</li>
 * </ul>
 * Rows come in the order of the requested projection, followed by an "_id" column for the list
 * adapters. Messages marked deleted are left out.
 */
public class EmailProvider extends ContentProvider {
    public static final String AUTHORITY = "net.renrira.smail.provider.email";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * In all three patterns, segment 1 is the account uuid.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGES_THREADED = 2;
    private static final int THREAD = 3;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "account/*/messages", MESSAGES);
        URI_MATCHER.addURI(AUTHORITY, "account/*/messages/threaded", MESSAGES_THREADED);
        // # accepts only digits, so segment 3 of a THREAD URI is a numeric root id.
        URI_MATCHER.addURI(AUTHORITY, "account/*/thread/#", THREAD);
    }

    /** Messages not marked deleted, each with the name of its folder. */
    private static final String MESSAGES_WITH_FOLDER = "(SELECT m.*, f.name AS name FROM messages m"
            + " JOIN folders f ON f.id = m.folder_id WHERE m.deleted = 0) ml";

    /**
     * Whitelist of the column names a caller may request, and also the default projection; any
     * other name is rejected rather than put into the SQL.
     */
    private static final String[] COLUMNS = { "id", "uid", "internal_date", "subject", "date", "sender_list",
            "to_list", "cc_list", "read", "flagged", "answered", "forwarded", "attachment_count", "folder_id",
            "preview", "flags", "account_uuid", "name", "thread_count" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<String> segments = uri.getPathSegments();
        String accountUuid = segments.get(1);
        Account account = AccountManager.getInstance(getContext()).getAccount(accountUuid);
        if (account == null) {
            throw new IllegalArgumentException("Unknown account " + accountUuid);
        }
        boolean threaded = match == MESSAGES_THREADED;
        if (projection == null) {
            projection = COLUMNS;
        }

        // Example: a threaded query with projection {subject, account_uuid} and selection "read =
        // ?" with {"0"} gives "SELECT subject, ? AS account_uuid, MAX(date) AS newest_date,
        // thread_root AS _id FROM ... ml WHERE (read = ?) GROUP BY thread_root" with the args
        // [uuid, "0"].
        List<String> args = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ");
        // A column may add a bind argument, which must come before the ones added further down,
        // since the select list precedes WHERE in the text.
        for (String column : projection) {
            sql.append(columnExpression(column, threaded, args, accountUuid)).append(", ");
        }
        // Puts MAX(date) in the select list even when date was not requested, so that SQLite still
        // takes the bare columns from each group's newest message.
        if (threaded && !Arrays.asList(projection).contains("date")) {
            sql.append("MAX(date) AS newest_date, ");
        }
        // _id follows the projection: the thread root when threaded, otherwise the message id.
        sql.append(threaded ? "thread_root" : "id").append(" AS _id FROM ").append(MESSAGES_WITH_FOLDER);

        List<String> conditions = new ArrayList<String>();
        // The thread condition comes before the caller's, matching the order of their arguments.
        if (match == THREAD) {
            conditions.add("thread_root = ?");
            args.add(segments.get(3));
        }
        if (!TextUtils.isEmpty(selection)) {
            // The caller's selection is parenthesised so that an OR inside it cannot escape the
            // AND.
            conditions.add("(" + selection + ")");
            if (selectionArgs != null) {
                for (String arg : selectionArgs) {
                    args.add(arg);
                }
            }
        }
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(TextUtils.join(" AND ", conditions));
        }
        // WHERE filters before grouping, so the threaded thread_count counts only matching
        // messages. The non-threaded thread_count counts every non-deleted message of the thread.
        if (threaded) {
            sql.append(" GROUP BY thread_root");
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }

        try {
            Cursor cursor = account.getLocalStore().getDatabase().rawQuery(sql.toString(),
                    args.toArray(new String[0]));
            // Threaded and single-thread cursors also watch the plain messages URI.
            cursor.setNotificationUri(getContext().getContentResolver(),
                    Uri.withAppendedPath(CONTENT_URI, "account/" + accountUuid + "/messages"));
            return cursor;
        } catch (MessagingException e) {
            // query cannot throw MessagingException, so a store failure surfaces unchecked.
            throw new IllegalStateException("Local store of account " + accountUuid + " is not available", e);
        }
    }

    /**
     * The SQL for one requested column. In the threaded list a row stands for its thread: the
     * bare columns come from the newest message (the row holding MAX(date)).
     */
    private static String columnExpression(String column, boolean threaded, List<String> args, String accountUuid) {
        switch (column) {
            case "account_uuid":
                args.add(accountUuid);
                return "? AS account_uuid";
            case "id":
                // In the threaded view, id is the thread root, the same value as _id.
                return threaded ? "thread_root AS id" : "id";
            case "date":
                return threaded ? "MAX(date) AS date" : "date";
            case "thread_count":
                // Threaded, this counts the messages in the group; otherwise it is a correlated
                // count of the non-deleted messages sharing the row's thread root.
                return threaded ? "COUNT(*) AS thread_count"
                        : "(SELECT COUNT(*) FROM messages t WHERE t.thread_root = ml.thread_root AND t.deleted = 0)"
                                + " AS thread_count";
            default:
                // Any other whitelisted name is used bare; in the threaded view SQLite takes its
                // value from the MAX(date) row.
                for (String known : COLUMNS) {
                    if (known.equals(column)) {
                        return column;
                    }
                }
                throw new IllegalArgumentException("Unknown column " + column);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("EmailProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("EmailProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("EmailProvider is read-only");
    }
}

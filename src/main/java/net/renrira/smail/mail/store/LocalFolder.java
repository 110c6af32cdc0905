package net.renrira.smail.mail.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.MimeUtility;
import net.renrira.smail.messaging.MessageRetrievalListener;

import org.apache.commons.io.IOUtils;

/**
 * A folder of the local store. It has to be created before it is opened; the message methods
 * open it themselves.
 */
public class LocalFolder extends Conversation {
    private static final Pattern MESSAGE_ID = Pattern.compile("<[^>]+>");
    private static final String MESSAGE_COLUMNS = "id, uid, flags, internal_date, preview, attachment_count,"
            + " html_content";

    private final LocalStore store;
    private long folderId = -1;
    private String syncKey;

    LocalFolder(LocalStore store, String name) {
        super(store.account);
        this.store = store;
        this.name = name;
    }

    /** Adds the folder to the store; false when it is there already. */
    public boolean create(FolderType type) throws MessagingException {
        if (exists()) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("visible_limit", visibleLimit);
        store.getDatabase().insert("folders", null, values);
        return true;
    }

    @Override
    public void open(int mode) throws MessagingException {
        if (isOpen()) {
            return;
        }
        Cursor cursor = store.getDatabase().rawQuery("SELECT id, last_updated, visible_limit, path_prefix, sync_key"
                + " FROM folders WHERE name = ?", new String[] { name });
        try {
            if (!cursor.moveToFirst()) {
                throw new MessagingException("Folder " + name + " does not exist");
            }
            folderId = cursor.getLong(0);
            lastUpdateTime = cursor.getLong(1);
            visibleLimit = cursor.getInt(2);
            pathPrefix = cursor.isNull(3) ? "" : cursor.getString(3);
            syncKey = cursor.getString(4);
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean isOpen() {
        return folderId != -1;
    }

    @Override
    public void close() {
        folderId = -1;
    }

    @Override
    public boolean exists() {
        return countFolder("SELECT COUNT(*) FROM folders WHERE name = ?") > 0;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getServerId() {
        return name;
    }

    @Override
    public boolean canHold(FolderType type) {
        return type == FolderType.HOLDS_MESSAGES;
    }

    @Override
    public void setLastUpdateTime(long time) throws MessagingException {
        super.setLastUpdateTime(time);
        updateFolderColumn("last_updated", time);
    }

    @Override
    public void setVisibleLimit(int visibleLimit) {
        super.setVisibleLimit(visibleLimit);
        try {
            updateFolderColumn("visible_limit", visibleLimit);
        } catch (StorageUnavailableException e) {
            throw new WrappedStorageException(e);
        }
    }

    @Override
    public void setPathPrefix(String pathPrefix) {
        super.setPathPrefix(pathPrefix);
        try {
            updateFolderColumn("path_prefix", pathPrefix);
        } catch (StorageUnavailableException e) {
            throw new WrappedStorageException(e);
        }
    }

    /** The Exchange ActiveSync state of the folder. */
    public String getSyncKey() throws MessagingException {
        open(OPEN_MODE_RW);
        return syncKey;
    }

    public void setSyncKey(String syncKey) throws MessagingException {
        this.syncKey = syncKey;
        updateFolderColumn("sync_key", syncKey);
    }

    private void updateFolderColumn(String column, Object value) throws StorageUnavailableException {
        ContentValues values = new ContentValues();
        values.put(column, value == null ? null : value.toString());
        store.getDatabase().update("folders", values, "name = ?", new String[] { name });
    }

    private int countFolder(String sql) {
        try {
            Cursor cursor = store.getDatabase().rawQuery(sql, new String[] { name });
            try {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        } catch (StorageUnavailableException e) {
            throw new WrappedStorageException(e);
        }
    }

    private int countMessages(String condition) {
        return countFolder("SELECT COUNT(*) FROM messages m JOIN folders f ON f.id = m.folder_id"
                + " WHERE f.name = ? AND m.deleted = 0" + condition);
    }

    @Override
    public int getMessageCount() {
        return countMessages("");
    }

    @Override
    public int getUnreadMessageCount() {
        return countMessages(" AND m.read = 0");
    }

    @Override
    public int getFlaggedMessageCount() {
        return countMessages(" AND m.flagged = 1");
    }

    /** The messages not yet seen. */
    @Override
    public int getNewMessageCount() {
        return getUnreadMessageCount();
    }

    /** Where the message is kept as received, for reading it as a whole (e.g. S/MIME). */
    public String getMessageFilePath(String uid) throws MessagingException {
        LocalMessage message = getMessage(uid);
        if (message == null) {
            throw new MessagingException("No message " + uid + " in " + name);
        }
        return store.getMessageFile(message.getId()).getAbsolutePath();
    }

    @Override
    public String getUidFromMessage(MailMessage message) {
        return message.getUid();
    }

    /** Local messages keep their uids: each maps to itself. */
    @Override
    public Map<String, String> getUidsFromMessages(MailMessage[] messages) {
        Map<String, String> uids = new HashMap<String, String>();
        for (MailMessage message : messages) {
            uids.put(message.getUid(), message.getUid());
        }
        return uids;
    }

    /** The message with this uid, or null when the folder has none (or only a deleted one). */
    @Override
    public LocalMessage getMessage(String uid) throws MessagingException {
        List<LocalMessage> messages = queryMessages("uid = ? AND deleted = 0", uid);
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Override
    public LocalMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        return getMessages(listener, false);
    }

    @Override
    public LocalMessage[] getMessages(MessageRetrievalListener listener, boolean includeDeleted)
            throws MessagingException {
        List<LocalMessage> messages = queryMessages(includeDeleted ? null : "deleted = 0");
        if (listener != null) {
            for (int i = 0; i < messages.size(); i++) {
                listener.messageStarted(messages.get(i).getUid(), i, messages.size());
                listener.messageFinished(messages.get(i), i, messages.size());
            }
            listener.messagesFinished(messages.size());
        }
        return messages.toArray(new LocalMessage[0]);
    }

    /**
     * Newest first: the messages from position start to end (counting from 1), limited to those
     * sent on or after the date when it is given.
     */
    @Override
    public LocalMessage[] getMessages(int start, int end, Date date, MessageRetrievalListener listener)
            throws MessagingException {
        List<LocalMessage> messages = date == null ? queryMessages("deleted = 0")
                : queryMessages("deleted = 0 AND date >= ?", Long.toString(date.getTime()));
        int from = Math.max(start - 1, 0);
        int to = Math.min(end, messages.size());
        return messages.subList(Math.min(from, to), to).toArray(new LocalMessage[0]);
    }

    @Override
    public LocalMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        if (uids == null) {
            return getMessages(listener);
        }
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        for (String uid : uids) {
            LocalMessage message = getMessage(uid);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages.toArray(new LocalMessage[0]);
    }

    private List<LocalMessage> queryMessages(String condition, String... args) throws MessagingException {
        open(OPEN_MODE_RW);
        String[] selectionArgs = new String[args.length + 1];
        selectionArgs[0] = Long.toString(folderId);
        System.arraycopy(args, 0, selectionArgs, 1, args.length);
        SQLiteDatabase db = store.getDatabase();
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        Cursor cursor = db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE folder_id = ?"
                + (condition == null ? "" : " AND " + condition) + " ORDER BY date DESC, id DESC", selectionArgs);
        try {
            while (cursor.moveToNext()) {
                LocalMessage message = new LocalMessage(cursor.getString(1), this);
                populate(db, message, cursor);
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private boolean populateByUid(LocalMessage message) throws MessagingException {
        SQLiteDatabase db = store.getDatabase();
        Cursor cursor = db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM messages WHERE folder_id = ? AND uid = ?"
                + " AND deleted = 0", new String[] { Long.toString(folderId), message.getUid() });
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            populate(db, message, cursor);
            return true;
        } finally {
            cursor.close();
        }
    }

    /** Fills a message from its row (MESSAGE_COLUMNS) and its stored header fields. */
    private void populate(SQLiteDatabase db, LocalMessage message, Cursor row) {
        message.load(row.getLong(0), row.getString(2), row.getLong(3), row.getString(4), row.getInt(5),
                row.getString(6));
        Cursor headers = db.rawQuery("SELECT name, value FROM headers WHERE message_id = ? ORDER BY id",
                new String[] { Long.toString(message.getId()) });
        try {
            while (headers.moveToNext()) {
                message.addHeader(headers.getString(0), headers.getString(1));
            }
        } finally {
            headers.close();
        }
    }

    /**
     * Loads what the profile asks for into messages of this folder: with BODY (or BODY_SANE,
     * STRUCTURE) the body as received, its attachments as AttachmentParts; a message made
     * elsewhere by uid also gets its stored envelope and flags.
     */
    @Override
    public void fetch(MailMessage[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        open(OPEN_MODE_RW);
        boolean body = fp.contains(FetchItem.BODY) || fp.contains(FetchItem.BODY_SANE)
                || fp.contains(FetchItem.STRUCTURE);
        for (int i = 0; i < messages.length; i++) {
            if (!(messages[i] instanceof LocalMessage)) {
                continue;
            }
            LocalMessage localMessage = (LocalMessage) messages[i];
            if (listener != null) {
                listener.messageStarted(localMessage.getUid(), i, messages.length);
            }
            if (localMessage.getId() == -1 && !populateByUid(localMessage)) {
                continue;
            }
            if (body) {
                loadBody(localMessage);
            }
            if (listener != null) {
                listener.messageFinished(localMessage, i, messages.length);
            }
        }
        if (listener != null) {
            listener.messagesFinished(messages.length);
        }
    }

    private void loadBody(LocalMessage message) throws MessagingException {
        File file = store.getMessageFile(message.getId());
        if (!file.exists()) {
            return;
        }
        MimeMessage parsed;
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                parsed = new MimeMessage(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MessagingException("Cannot read message " + message.getUid(), e);
        }
        DataSource body = parsed.getBody();
        if (body instanceof Multipart) {
            List<long[]> attachments = new ArrayList<long[]>();
            Cursor cursor = store.getDatabase().rawQuery("SELECT id, size FROM attachments WHERE message_id = ?"
                    + " ORDER BY id", new String[] { Long.toString(message.getId()) });
            try {
                while (cursor.moveToNext()) {
                    attachments.add(new long[] { cursor.getLong(0), cursor.getLong(1) });
                }
            } finally {
                cursor.close();
            }
            replaceAttachments((Multipart) body, attachments);
        }
        message.setBody(body);
    }

    /**
     * Puts an AttachmentPart in the place of each attachment, in the order they were stored. An
     * attachment stored without content (not downloaded) gets no body, and keeps the size its
     * disposition announces. Without stored rows (null, for a body made in memory) each attachment
     * keeps its content and has no row (-1).
     */
    static void replaceAttachments(Multipart multipart, List<long[]> attachments) throws MessagingException {
        for (int i = 0; i < multipart.getBodyPartCount(); i++) {
            MailPart part = multipart.getBodyPart(i);
            if (part.getBody() instanceof Multipart) {
                replaceAttachments((Multipart) part.getBody(), attachments);
            } else if (isAttachment(part) && !(part instanceof AttachmentPart)
                    && (attachments == null || !attachments.isEmpty())) {
                long[] attachment = attachments == null ? new long[] { -1, contentSize(part.getBody()) }
                        : attachments.remove(0);
                AttachmentPart attachmentPart = new AttachmentPart(attachment[1] > 0 ? part.getBody() : null,
                        attachment[0]);
                attachmentPart.setHeader("Content-Type", part.getContentType());
                String disposition = part.getDisposition();
                attachmentPart.setHeader("Content-Disposition", (disposition == null ? "attachment" : disposition)
                        + (attachment[1] > 0 ? ";\r\n size=" + attachment[1] : ""));
                if (part.getContentId() != null) {
                    attachmentPart.setHeader("Content-ID", "<" + part.getContentId() + ">");
                }
                String[] encoding = part.getHeader("Content-Transfer-Encoding");
                if (encoding != null) {
                    attachmentPart.setHeader("Content-Transfer-Encoding", encoding[0]);
                }
                multipart.removeBodyPartAt(i);
                multipart.addBodyPartAt(attachmentPart, i);
            }
        }
    }

    /** A leaf part that is not text to show: a file, an image, a named or attached part. */
    private static boolean isAttachment(MailPart part) {
        String disposition = part.getDisposition();
        if (disposition != null && (MimeUtility.getHeaderParameter(disposition, null).equalsIgnoreCase("attachment")
                || MimeUtility.getHeaderParameter(disposition, "filename") != null)) {
            return true;
        }
        if (MimeUtility.getHeaderParameter(part.getContentType(), "name") != null) {
            return true;
        }
        String mimeType = part.getMimeType();
        return !"text/plain".equals(mimeType) && !"text/html".equals(mimeType);
    }

    /**
     * Stores the messages in this folder; a message whose uid is already there replaces it. A
     * message without uid gets a local one. The body is kept as the message is written out, its
     * text, HTML and attachment list go into the database. A reply joins the thread of the
     * message it refers to.
     */
    public void appendMessages(MailMessage[] messages) throws MessagingException {
        open(OPEN_MODE_RW);
        SQLiteDatabase db = store.getDatabase();
        for (MailMessage message : messages) {
            if (message.getUid() == null) {
                message.setUid("local:" + UUID.randomUUID());
            }
            db.beginTransaction();
            try {
                long id = appendMessage(db, message);
                db.setTransactionSuccessful();
                if (message instanceof LocalMessage && message.getFolder() == this) {
                    ((LocalMessage) message).setStoredId(id);
                }
            } finally {
                db.endTransaction();
            }
        }
        store.notifyChange();
    }

    private long appendMessage(SQLiteDatabase db, MailMessage message) throws MessagingException {
        List<MailPart> attachments = new ArrayList<MailPart>();
        if (message.getBody() != null) {
            collectAttachments(message, attachments);
        }
        String html = null;
        if (message instanceof LocalMessage && message.getBody() == null) {
            html = ((LocalMessage) message).getDisplayHtml();
        } else if (message instanceof MimeMessage) {
            html = ((MimeMessage) message).getHtml();
        }

        ContentValues values = new ContentValues();
        values.put("folder_id", folderId);
        values.put("uid", message.getUid());
        values.put("subject", message.getSubject());
        Date sent = message.getSentDate();
        Date internal = message.getInternalDate();
        long now = System.currentTimeMillis();
        values.put("date", sent != null ? sent.getTime() : internal != null ? internal.getTime() : now);
        values.put("internal_date", internal != null ? internal.getTime() : now);
        values.put("sender_list", EmailAddress.pack(message.getFrom()));
        values.put("to_list", EmailAddress.pack(message.getRecipients(RecipientType.TO)));
        values.put("cc_list", EmailAddress.pack(message.getRecipients(RecipientType.CC)));
        values.put("bcc_list", EmailAddress.pack(message.getRecipients(RecipientType.BCC)));
        String messageId = firstHeader(message, "Message-ID");
        values.put("message_id", messageId == null ? null : messageId.trim());
        values.put("mime_type", message.getMimeType());
        values.put("text_content", html == null ? null : Html.fromHtml(html).toString());
        values.put("html_content", html);
        values.put("preview", message.getPreview());
        values.put("attachment_count", attachments.size());
        putFlags(values, message);

        long id = -1;
        Cursor cursor = db.rawQuery("SELECT id FROM messages WHERE folder_id = ? AND uid = ?",
                new String[] { Long.toString(folderId), message.getUid() });
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        String[] idArg;
        if (id == -1) {
            id = db.insert("messages", null, values);
            idArg = new String[] { Long.toString(id) };
            joinThread(db, message, id, messageId);
        } else {
            idArg = new String[] { Long.toString(id) };
            db.update("messages", values, "id = ?", idArg);
            db.delete("headers", "message_id = ?", idArg);
            db.delete("attachments", "message_id = ?", idArg);
        }

        for (String headerName : headerNames(message)) {
            for (String value : message.getHeader(headerName)) {
                ContentValues header = new ContentValues();
                header.put("message_id", id);
                header.put("name", headerName);
                header.put("value", value);
                db.insert("headers", null, header);
            }
        }
        for (MailPart part : attachments) {
            ContentValues attachment = new ContentValues();
            attachment.put("message_id", id);
            String name = MimeUtility.getHeaderParameter(part.getContentType(), "name");
            if (name == null && part.getDisposition() != null) {
                name = MimeUtility.getHeaderParameter(part.getDisposition(), "filename");
            }
            attachment.put("name", name);
            attachment.put("mime_type", part.getMimeType());
            attachment.put("size", contentSize(part.getBody()));
            attachment.put("content_id", part.getContentId());
            attachment.put("content_disposition", part.getDisposition());
            db.insert("attachments", null, attachment);
        }
        writeMessageFile(message, id);
        return id;
    }

    /**
     * The message gets the thread of a stored message it names in In-Reply-To or References, or
     * starts its own; stored replies that named this message before it arrived join it.
     */
    private void joinThread(SQLiteDatabase db, MailMessage message, long id, String messageId) {
        Set<String> references = new LinkedHashSet<String>();
        for (String headerName : new String[] { "In-Reply-To", "References" }) {
            String[] values = message.getHeader(headerName);
            if (values != null) {
                for (String value : values) {
                    Matcher matcher = MESSAGE_ID.matcher(value);
                    while (matcher.find()) {
                        references.add(matcher.group());
                    }
                }
            }
        }
        long root = id;
        if (!references.isEmpty()) {
            String[] args = references.toArray(new String[0]);
            String placeholders = TextUtils.join(", ", Collections.nCopies(args.length, "?"));
            Cursor cursor = db.rawQuery("SELECT thread_root FROM messages WHERE thread_root IS NOT NULL"
                    + " AND message_id IN (" + placeholders + ") LIMIT 1", args);
            try {
                if (cursor.moveToFirst()) {
                    root = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("thread_root", root);
        db.update("messages", values, "id = ?", new String[] { Long.toString(id) });
        if (messageId != null) {
            db.execSQL("UPDATE messages SET thread_root = ? WHERE thread_root IN (SELECT m.thread_root"
                    + " FROM headers h JOIN messages m ON m.id = h.message_id WHERE m.id != ?"
                    + " AND h.name IN ('In-Reply-To', 'References') AND instr(h.value, ?) > 0)",
                    new Object[] { root, id, messageId.trim() });
        }
    }

    private static Set<String> headerNames(MailMessage message) {
        if (message instanceof MimeMessage) {
            return ((MimeMessage) message).getHeaderNames();
        }
        return new LinkedHashSet<String>();
    }

    private static String firstHeader(MailPart part, String name) {
        String[] values = part.getHeader(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    private void writeMessageFile(MailMessage message, long id) throws MessagingException {
        File file = store.getMessageFile(id);
        if (message.getBody() == null) {
            file.delete();
            return;
        }
        File directory = store.getMessageDirectory();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new StorageUnavailableException("Cannot create " + directory, null);
        }
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new StorageUnavailableException("Cannot write " + file, e);
        }
    }

    private static void collectAttachments(MailPart part, List<MailPart> attachments) {
        DataSource body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                collectAttachments(multipart.getBodyPart(i), attachments);
            }
        } else if (!(part instanceof MailMessage) && isAttachment(part)) {
            attachments.add(part);
        }
    }

    private static long contentSize(DataSource body) throws MessagingException {
        if (body == null) {
            return 0;
        }
        try {
            InputStream in = body.getInputStream();
            try {
                return IOUtils.consume(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MessagingException("Cannot read attachment", e);
        }
    }

    private static void putFlags(ContentValues values, MailMessage message) {
        values.put("flags", TextUtils.join(",", message.getFlags()));
        values.put("read", message.isSet(Flag.SEEN) ? 1 : 0);
        values.put("flagged", message.isSet(Flag.FLAGGED) ? 1 : 0);
        values.put("answered", message.isSet(Flag.ANSWERED) ? 1 : 0);
        values.put("forwarded", message.isSet(Flag.FORWARDED) ? 1 : 0);
        values.put("deleted", message.isSet(Flag.DELETED) ? 1 : 0);
    }

    /** Saves the flags of a stored message. */
    void saveFlags(LocalMessage message) throws MessagingException {
        ContentValues values = new ContentValues();
        putFlags(values, message);
        store.getDatabase().update("messages", values, "id = ?", new String[] { Long.toString(message.getId()) });
        store.notifyChange();
    }

    /** Drops the stored headers, text, attachments and file of a deleted message. */
    void destroyContent(LocalMessage message) throws MessagingException {
        SQLiteDatabase db = store.getDatabase();
        String[] idArg = new String[] { Long.toString(message.getId()) };
        ContentValues values = new ContentValues();
        values.putNull("text_content");
        values.putNull("html_content");
        values.putNull("preview");
        values.put("attachment_count", 0);
        db.update("messages", values, "id = ?", idArg);
        db.delete("headers", "message_id = ?", idArg);
        db.delete("attachments", "message_id = ?", idArg);
        store.getMessageFile(message.getId()).delete();
        store.notifyChange();
    }

    @Override
    public void setFlags(Flag[] flags, boolean value) throws MessagingException {
        setFlags(getMessages(null), flags, value);
    }

    /** Sets the flags on the stored messages of this folder with the same uids. */
    @Override
    public void setFlags(MailMessage[] messages, Flag[] flags, boolean value) throws MessagingException {
        for (MailMessage message : messages) {
            LocalMessage localMessage = message instanceof LocalMessage && message.getFolder() == this
                    ? (LocalMessage) message : getMessage(message.getUid());
            if (localMessage == null) {
                continue;
            }
            for (Flag flag : flags) {
                localMessage.setFlag(flag, value);
            }
        }
    }

    /** Removes every message of the folder, deleted ones included. */
    public void clearAllMessages() throws MessagingException {
        open(OPEN_MODE_RW);
        deleteMessages();
        store.notifyChange();
    }

    private void deleteMessages() throws MessagingException {
        SQLiteDatabase db = store.getDatabase();
        String[] folderArg = new String[] { Long.toString(folderId) };
        Cursor cursor = db.rawQuery("SELECT id FROM messages WHERE folder_id = ?", folderArg);
        try {
            while (cursor.moveToNext()) {
                store.getMessageFile(cursor.getLong(0)).delete();
            }
        } finally {
            cursor.close();
        }
        db.delete("headers", "message_id IN (SELECT id FROM messages WHERE folder_id = ?)", folderArg);
        db.delete("attachments", "message_id IN (SELECT id FROM messages WHERE folder_id = ?)", folderArg);
        db.delete("messages", "folder_id = ?", folderArg);
    }

    /** Removes the folder with its messages. */
    @Override
    public void delete(boolean recurse) throws MessagingException {
        open(OPEN_MODE_RW);
        deleteMessages();
        store.getDatabase().delete("folders", "id = ?", new String[] { Long.toString(folderId) });
        close();
        store.notifyChange();
    }
}

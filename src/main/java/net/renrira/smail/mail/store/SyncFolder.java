/*
 * Presents a server mail folder, reached through an ExchangeStore, as a RemoteFolder whose message
 * list is rebuilt from the local folder of the same name plus the changes a Sync request returns
 * since the stored sync key. The first call that needs the list (counts, getMessages) runs
 * synchronize once and caches the result in messages until close; find, fetch and setFlags then
 * work against that cached list. fetch copies content either from a message the Sync delivered or
 * from the stored file, pulling named attachments through fetchAttachment. setFlags sends one Sync
 * carrying change or delete commands and then updates the cached list. Copy, move, upload, create
 * and delete are refused.
 */
package net.renrira.smail.mail.store;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.renrira.smail.eas.parser.EmailSyncParser;
import net.renrira.smail.eas.parser.FolderInfo;
import net.renrira.smail.eas.parser.WbxmlSerializer;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.eas.EasConstants;
import net.renrira.smail.mail.mime.BinaryBody;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.messaging.MessageRetrievalListener;

/**
 * A mail folder of an Exchange server (ExchangeStore). ActiveSync sends the changes since the
 * folder's sync key, which the local folder of the same name keeps. This folder shows the server's
 * messages as the stored ones with those changes applied, so it is read like any server folder:
 * count, messages oldest first, flags, content. The first look after open runs the Sync; flag
 * changes and deletions go to the server as Sync commands. A message's content is what the Sync
 * sent; fetching a stored message's body fetches its attachments (ItemOperations).
 */
public class SyncFolder extends RemoteFolder {
    /** Sync rounds at most in one look; the rest comes with the next. */
    private static final int MAX_ROUNDS = 50;
    /**
     * Window size sent in every Sync request that syncRequest builds.
     */
    private static final String WINDOW_SIZE = "50";
    /**
     * Header under which a part built from a Sync carries the file reference of an attachment
     * whose content was not sent; fetchAttachments reads its first value and puts the fetched
     * bytes in as the body.
     */
    private static final String STORE_DATA = "X-Android-Attachment-StoreData";

    /**
     * The same store the superclass holds, kept with its ExchangeStore type for findFolder, call,
     * execute and fetchAttachment.
     */
    private final ExchangeStore exchange;
    /**
     * Key of the last Sync; loadSyncKey overwrites it from the local folder before each
     * synchronize and setFlags, with "0" when none is stored.
     */
    private String syncKey;
    /**
     * Server folder found by name at open; its serverId goes into every request and its
     * displayName is shown. It stays set after close.
     */
    private FolderInfo serverFolder;
    /**
     * Set by open and cleared by close; checkOpen and getUnreadMessageCount test it before any
     * server work.
     */
    private boolean open;
    /** The server's messages, oldest first; null until the first look after open. */
    private List<MailMessage> messages;

    /**
     * Package-private, so only code in this package can build one; the store is kept twice, once
     * as the superclass's and once as exchange.
     */
    SyncFolder(ExchangeStore store, String name) {
        super(store, name);
        exchange = store;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    @Override
    public String getDisplayName() {
        // Until the first open the local name is shown.
        return serverFolder != null ? serverFolder.displayName : name;
    }

    /** The CollectionId; null until the folder is open. */
    @Override
    public String getServerId() {
        return serverFolder != null ? serverFolder.serverId : null;
    }

    /**
     * A second open while open returns at once, so the cached list survives. Each first open asks
     * the store for the folder by name, and a name the server lacks throws without marking the
     * folder open.
     */
    @Override
    public void open(int mode) throws MessagingException {
        if (open) {
            return;
        }
        serverFolder = exchange.findFolder(name);
        if (serverFolder == null) {
            throw new MessagingException("Folder " + name + " is not on the Exchange server");
        }
        open = true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * Dropping messages makes the first look after a reopen run a fresh synchronize; serverFolder
     * is kept.
     */
    @Override
    public void close() {
        open = false;
        messages = null;
    }

    /**
     * A failing lookup is reported as absent instead of being thrown.
     */
    @Override
    public boolean exists() {
        try {
            return exchange.findFolder(name) != null;
        } catch (MessagingException e) {
            return false;
        }
    }

    /** Folders are not created on the server: always false. */
    @Override
    public boolean create(FolderType type) {
        return false;
    }

    @Override
    public void delete(boolean recurse) throws MessagingException {
        throw new MessagingException("Exchange folders are not deleted from here");
    }

    @Override
    public boolean canHold(FolderType type) {
        return type == FolderType.HOLDS_MESSAGES;
    }

    /**
     * Guards the methods that need serverFolder, which is null before the first open.
     */
    private void checkOpen() throws MessagingException {
        if (!open) {
            throw new MessagingException("Folder " + name + " is not open");
        }
    }

    /**
     * create is called before each use, so a folder the local store has not stored yet can still
     * take the sync key and messages; every local access here goes through this.
     */
    private LocalFolder localFolder() throws MessagingException {
        LocalFolder local = account.getLocalStore().getFolder(name);
        local.create(FolderType.HOLDS_MESSAGES);
        return local;
    }

    /**
     * No stored key gives "0", which makes synchronize clear its entries and start over, and makes
     * setFlags refuse to send.
     */
    private void loadSyncKey() throws MessagingException {
        String key = localFolder().getSyncKey();
        syncKey = key == null ? "0" : key;
    }

    /** A Sync request for this folder's changes since the sync key. */
    private byte[] syncRequest() {
        // The nested elements opened here are closed by the four end calls at the bottom; the sync
        // key and the folder's server id go into every request.
        WbxmlSerializer s = new WbxmlSerializer().start(5).start(28).start(15).data(11, syncKey)
                .data(18, serverFolder.serverId).data(21, WINDOW_SIZE).start(23);
        // The account's sync window code is sent only when it is set and non-empty; otherwise that
        // element is left out.
        if (account.getSyncWindowCode() != null && !account.getSyncWindowCode().isEmpty()) {
            s.data(24, account.getSyncWindowCode());
        }
        // This inner element is opened and closed in place with its two values, one of them the
        // default size limit.
        s.start(1093).data(1094, "2").data(1095, EasConstants.sizeLimitDefault).end();
        return s.end().end().end().end().toByteArray();
    }

    /**
     * RemoteMessage copies are changed through setFlagInternal, the same way synchronize fills
     * them; any other message type goes through setFlag.
     */
    private static void setFlagLocally(MailMessage message, Flag flag, boolean value) throws MessagingException {
        if (message instanceof RemoteMessage) {
            ((RemoteMessage) message).setFlagInternal(flag, value);
        } else {
            message.setFlag(flag, value);
        }
    }

    /** The stored messages with the server's changes since the sync key. */
    private List<MailMessage> synchronize() throws MessagingException {
        // Seeds the map with each stored message that has a server uid, as a RemoteMessage
        // carrying the stored flags and date; uids starting "local:" are skipped. A LinkedHashMap
        // keeps first-insert order, so a uid replaced later keeps its place.
        LocalFolder local = localFolder();
        loadSyncKey();
        final Map<String, MailMessage> entries = new LinkedHashMap<String, MailMessage>();
        for (LocalMessage stored : local.getMessages(null)) {
            if (stored.getUid().startsWith("local:")) {
                continue;
            }
            RemoteMessage message = new RemoteMessage(stored.getUid(), this);
            for (Flag flag : stored.getFlags()) {
                message.setFlagInternal(flag, true);
            }
            message.setInternalDate(stored.getInternalDate());
            entries.put(stored.getUid(), message);
        }
        // The loop ends when the server reports nothing more, when an answer is empty, or after
        // MAX_ROUNDS rounds even if the server still has more.
        boolean more = true;
        for (int round = 0; more && round < MAX_ROUNDS; round++) {
            // From key "0" the server sends every message again; stored ones it leaves out are gone.
            if ("0".equals(syncKey)) {
                entries.clear();
            }
            // Built before the call and final so the lambda can use it; it carries syncKey as it
            // stands at the start of the round.
            final byte[] request = syncRequest();
            more = exchange.call(() -> {
                byte[] answer = exchange.execute("Sync", request);
                // An empty answer ends the rounds without changing any entry.
                if (answer.length == 0) {
                    return false;
                }
                EmailSyncParser parser = new EmailSyncParser(new ByteArrayInputStream(answer), this, account);
                boolean moreAvailable = parser.parseResponse();
                // Each result is one change: a full message (no X_DELTA_ONLY) replaces the entry;
                // a delta marked DELETED removes it; any other delta copies only SEEN and FLAGGED
                // onto an entry already there, and a delta for an unknown uid is ignored. Results
                // without a uid are skipped.
                for (LocalMessage change : parser.buildResults()) {
                    String uid = change.getUid();
                    if (uid == null) {
                        continue;
                    }
                    if (!change.isSet(Flag.X_DELTA_ONLY)) {
                        entries.put(uid, change);
                    } else if (change.isSet(Flag.DELETED)) {
                        entries.remove(uid);
                    } else if (entries.containsKey(uid)) {
                        setFlagLocally(entries.get(uid), Flag.SEEN, change.isSet(Flag.SEEN));
                        setFlagLocally(entries.get(uid), Flag.FLAGGED, change.isSet(Flag.FLAGGED));
                    }
                }
                return moreAvailable;
            });
        }
        // Sorted oldest first by internal date, a missing date counting as 0 and so first.
        // Collections.sort is stable, so equal dates keep map order. Example: dates 300, none, 100
        // sort as none, 100, 300.
        List<MailMessage> list = new ArrayList<MailMessage>(entries.values());
        Collections.sort(list, new Comparator<MailMessage>() {
            @Override
            public int compare(MailMessage a, MailMessage b) {
                long first = a.getInternalDate() == null ? 0 : a.getInternalDate().getTime();
                long second = b.getInternalDate() == null ? 0 : b.getInternalDate().getTime();
                return Long.compare(first, second);
            }
        });
        return list;
    }

    /**
     * Only the first call after open synchronizes; later calls return the same list object, which
     * setFlags edits in place.
     */
    private List<MailMessage> serverMessages() throws MessagingException {
        checkOpen();
        if (messages == null) {
            messages = synchronize();
        }
        return messages;
    }

    /**
     * Linear search of the cached list; it never syncs, so before the first look every uid gives
     * null.
     */
    private MailMessage find(String uid) {
        if (messages != null) {
            for (MailMessage message : messages) {
                if (message.getUid().equals(uid)) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Counts over the synced list, so the first count after open runs the Sync. Example: three
     * messages of which one has SEEN give count(SEEN, false) = 2.
     */
    private int count(Flag flag, boolean set) throws MessagingException {
        int count = 0;
        for (MailMessage message : serverMessages()) {
            if (message.isSet(flag) == set) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getMessageCount() throws MessagingException {
        return serverMessages().size();
    }

    /** -1 while the folder is not open or the server can't be asked. */
    @Override
    public int getUnreadMessageCount() {
        // Unlike the other counts, a closed folder gives -1 here instead of an exception, and a
        // failing Sync is swallowed as -1 too.
        try {
            return open ? count(Flag.SEEN, false) : -1;
        } catch (MessagingException e) {
            return -1;
        }
    }

    @Override
    public int getNewMessageCount() throws MessagingException {
        // Every unread message counts as new; nothing else sets a message apart as new here.
        return count(Flag.SEEN, false);
    }

    @Override
    public int getFlaggedMessageCount() throws MessagingException {
        return count(Flag.FLAGGED, true);
    }

    /** ActiveSync keeps read, flagged and deleted. */
    @Override
    public boolean supportsFlag(Flag flag) {
        // Any other flag, ANSWERED among them, is reported as unsupported.
        return flag == Flag.SEEN || flag == Flag.FLAGGED || flag == Flag.DELETED;
    }

    @Override
    public String getUidFromMessage(MailMessage message) {
        return message.getUid();
    }

    /** The message with the server id; nothing is fetched yet. */
    @Override
    public MailMessage getMessage(String uid) {
        // Makes a fresh handle without syncing or checking that the uid exists; fetch and setFlags
        // look it up by uid later.
        return new RemoteMessage(uid, this);
    }

    /**
     * Reports each message as started and then finished straight away, with number from 0 and the
     * list size as total, then messagesFinished once; nothing is fetched between the calls. A null
     * listener just gets the array.
     */
    private static MailMessage[] report(List<MailMessage> list, MessageRetrievalListener listener) {
        MailMessage[] result = list.toArray(new MailMessage[list.size()]);
        if (listener != null) {
            for (int i = 0; i < result.length; i++) {
                listener.messageStarted(result[i].getUid(), i, result.length);
                listener.messageFinished(result[i], i, result.length);
            }
            listener.messagesFinished(result.length);
        }
        return result;
    }

    /** The messages at positions start to end (from 1, oldest first), none received before earliestDate. */
    @Override
    public MailMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        // Example: ten messages, start 8 and end 20: end is clamped to 10 and indexes 7 to 9 give
        // positions 8, 9 and 10, the three newest. A start below 1 returns nothing, and a message
        // without a date always passes the earliestDate filter.
        List<MailMessage> all = serverMessages();
        end = Math.min(end, all.size());
        List<MailMessage> found = new ArrayList<MailMessage>();
        for (int i = start - 1; start >= 1 && i < end; i++) {
            MailMessage message = all.get(i);
            if (earliestDate == null || message.getInternalDate() == null
                    || !message.getInternalDate().before(earliestDate)) {
                found.add(message);
            }
        }
        return report(found, listener);
    }

    @Override
    public MailMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        return report(serverMessages(), listener);
    }

    @Override
    public MailMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        // null asks for every message.
        if (uids == null) {
            return getMessages(listener);
        }
        // Called for its side effect: the first look loads the list that find searches. Uids not
        // in the list are left out silently.
        serverMessages();
        List<MailMessage> found = new ArrayList<MailMessage>();
        for (String uid : uids) {
            MailMessage message = find(uid);
            if (message != null) {
                found.add(message);
            }
        }
        return report(found, listener);
    }

    /** The stored copy of a message with its flags, and its content when asked; null if not stored. */
    private MimeMessage storedCopy(String uid, boolean withContent) throws MessagingException {
        // The local folder decides: a uid that isn't stored gives null even when the server has
        // it.
        LocalFolder local = localFolder();
        LocalMessage stored = local.getMessage(uid);
        if (stored == null) {
            return null;
        }
        // Without content, or with no file on disk, the copy is an empty MimeMessage carrying only
        // uid, stored flags and date.
        MimeMessage copy = new MimeMessage();
        File file = new File(local.getMessageFilePath(uid));
        if (withContent && file.exists()) {
            // The stream is closed in finally even when parsing fails; a read failure becomes a
            // MessagingException naming the uid.
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                try {
                    copy = new MimeMessage(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new MessagingException("Cannot read message " + uid, e);
            }
        }
        copy.setUid(uid);
        for (Flag flag : stored.getFlags()) {
            copy.setFlag(flag, true);
        }
        copy.setInternalDate(stored.getInternalDate());
        return copy;
    }

    /** Fills in every attachment the Sync only named (by its file reference). */
    private void fetchAttachments(MailPart part) throws MessagingException {
        // Multiparts are walked depth first; only their leaves are checked for the reference
        // header.
        if (part.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) part.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                fetchAttachments(multipart.getBodyPart(i));
            }
            return;
        }
        String[] fileReference = part.getHeader(STORE_DATA);
        // The message itself is excluded, so a single-part message with the reference at top level
        // is not filled in. The fetched bytes become a base64 body with CRLF line breaks, and the
        // transfer-encoding header is set to match.
        if (fileReference != null && !(part instanceof MailMessage)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            exchange.fetchAttachment(fileReference[0].trim(), data);
            part.setHeader("Content-Transfer-Encoding", "base64");
            part.setBody(new BinaryBody(Base64.encode(data.toByteArray(), Base64.CRLF), "base64"));
        }
    }

    /**
     * Fills the messages in: FLAGS the server's flags, ENVELOPE and BODY the content. A message
     * that came with this Sync has its content already; for a stored one it is the stored copy,
     * and with BODY its attachments are fetched from the server.
     */
    @Override
    public void fetch(MailMessage[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        // Messages are matched to the cached list by uid, so calling this before any look falls
        // back to the stored copies.
        checkOpen();
        // STRUCTURE and BODY_SANE count as body requests, so they too fetch the attachments of
        // stored messages.
        boolean body = fp.contains(FetchItem.BODY) || fp.contains(FetchItem.BODY_SANE)
                || fp.contains(FetchItem.STRUCTURE);
        boolean content = body || fp.contains(FetchItem.ENVELOPE);
        for (int i = 0; i < messages.length; i++) {
            MailMessage message = messages[i];
            if (listener != null) {
                listener.messageStarted(message.getUid(), i, messages.length);
            }
            // A LocalMessage entry came from this Sync's results with its content; a RemoteMessage
            // entry was rebuilt from a stored row and carries flags and date only.
            MailMessage entry = find(message.getUid());
            MimeMessage source = entry instanceof LocalMessage ? (LocalMessage) entry : null;
            boolean fresh = source != null;
            // The stored copy is read only when content is wanted or the uid isn't in the list
            // (then just for its flags), and its file only when content is wanted.
            if (source == null && (content || entry == null)) {
                source = storedCopy(message.getUid(), content);
            }
            MailMessage flags = entry != null ? entry : source;
            // Neither listed nor stored: the message is skipped without messageFinished, so a
            // listener may hear fewer finishes than starts.
            if (flags == null) {
                continue;
            }
            // Only the three flags the server keeps are copied, each set or cleared, and a message
            // is not copied onto itself.
            if (fp.contains(FetchItem.FLAGS) && message != flags) {
                for (Flag flag : new Flag[] { Flag.SEEN, Flag.FLAGGED, Flag.DELETED }) {
                    setFlagLocally(message, flag, flags.isSet(flag));
                }
            }
            // Content is copied only into a RemoteMessage target; other message types get flags
            // only.
            if (content && source != null && message != source && message instanceof RemoteMessage) {
                // Attachments are fetched only for stored copies; a message delivered by this Sync
                // is taken as it came.
                if (body && !fresh) {
                    fetchAttachments(source);
                }
                // The source is serialized and parsed into the target, so the target gets its own
                // parsed content; the size set is the serialized byte count.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    source.writeTo(out);
                    ((RemoteMessage) message).parseInternal(new ByteArrayInputStream(out.toByteArray()));
                } catch (IOException e) {
                    throw new MessagingException("Unable to copy message " + message.getUid(), e);
                }
                ((RemoteMessage) message).setSizeInternal(out.size());
                message.setInternalDate(source.getInternalDate());
            }
            if (listener != null) {
                listener.messageFinished(message, i, messages.length);
            }
        }
    }

    /**
     * Sends the flag changes as one Sync: DELETED set deletes the messages (the server moves them
     * to its deleted items), read and flagged are changed. Messages not yet on the server are left
     * out.
     */
    @Override
    public void setFlags(MailMessage[] messages, Flag[] flags, boolean value) throws MessagingException {
        // Needs the folder open but not a synced list; the cached list, when there is one, is
        // updated only after the server call returns.
        checkOpen();
        List<Flag> list = java.util.Arrays.asList(flags);
        // DELETED counts only with value true, so clearing DELETED alone sends nothing. Delete
        // wins: with DELETED and SEEN together each message gets only a delete command.
        boolean delete = value && list.contains(Flag.DELETED);
        boolean seen = list.contains(Flag.SEEN);
        boolean flagged = list.contains(Flag.FLAGGED);
        List<String> uids = new ArrayList<String>();
        for (MailMessage message : messages) {
            // Null and "local:" uids are not on the server and are dropped; if none remain, or no
            // supported flag was asked for, nothing is sent.
            if (message.getUid() == null || message.getUid().startsWith("local:")) {
                continue;
            }
            uids.add(message.getUid());
        }
        if (uids.isEmpty() || !(delete || seen || flagged)) {
            return;
        }
        // The key is reloaded from the local folder rather than taken from the field.
        loadSyncKey();
        // A folder never synced has no key to send changes against, so this throws instead of
        // sending.
        if ("0".equals(syncKey)) {
            throw new MessagingException("Folder " + name + " has not been synchronized yet");
        }
        WbxmlSerializer s = new WbxmlSerializer().start(5).start(28).start(15).data(11, syncKey)
                .data(18, serverFolder.serverId).data(19, "0").start(22);
        for (String uid : uids) {
            if (delete) {
                // One delete element per uid, holding the uid as its only child.
                s.start(9).data(13, uid).end();
                continue;
            }
            // One change element per uid, with an inner element holding the requested flags.
            s.start(8).data(13, uid).start(29);
            if (seen) {
                // Read goes as "1" or "0" following value.
                s.data(149, value ? "1" : "0");
            }
            if (flagged) {
                // Setting flagged sends this element with one child value; clearing sends it
                // empty.
                s.start(186);
                if (value) {
                    s.data(187, "2");
                }
                s.end();
            }
            s.end().end();
        }
        // The four ends close the elements opened with the request, after the loop closed each
        // command.
        final byte[] request = s.end().end().end().end().toByteArray();
        // A non-empty answer is parsed with the same parser synchronize uses; its results are not
        // read here, and an empty answer is accepted.
        exchange.call(() -> {
            byte[] answer = exchange.execute("Sync", request);
            if (answer.length > 0) {
                new EmailSyncParser(new ByteArrayInputStream(answer), this, account).parseResponse();
            }
            return null;
        });
        // Once the call returns, the cached list drops deleted entries or takes value for every
        // flag passed in, including ones not sent such as ANSWERED. Uids not in the list, and
        // every uid when no list is loaded, are skipped.
        for (String uid : uids) {
            MailMessage entry = find(uid);
            if (entry == null) {
                continue;
            }
            if (delete) {
                this.messages.remove(entry);
            } else {
                for (Flag flag : flags) {
                    setFlagLocally(entry, flag, value);
                }
            }
        }
    }

    /** Sets the flags on every stored message of the folder. */
    @Override
    public void setFlags(Flag[] flags, boolean value) throws MessagingException {
        // Every stored message is passed on; setFlags drops the "local:" ones itself.
        setFlags(localFolder().getMessages(null), flags, value);
    }

    /** Deleted messages leave the server at once: nothing to do. */
    @Override
    public void expunge() {
    }

    /** The server moves deleted messages to its deleted items itself. */
    @Override
    public Map<String, String> delete(MailMessage[] messages, String trashFolderName) throws MessagingException {
        // Deleting is the same as setting DELETED; no uid map is returned, only null.
        setFlags(messages, new Flag[] { Flag.DELETED }, true);
        return null;
    }

    @Override
    public Map<String, String> getUidsFromMessagesWithFolder(MailMessage[] messages, Conversation target)
            throws MessagingException {
        throw new MessagingException("The Exchange store does not copy messages");
    }

    @Override
    public Map<String, String> getUidsFromMessagesInFolder(MailMessage[] messages, Conversation target)
            throws MessagingException {
        throw new MessagingException("The Exchange store does not move messages");
    }

    @Override
    public Map<String, String> getUidsFromMessages(MailMessage[] messages) throws MessagingException {
        throw new MessagingException("The Exchange store does not upload messages");
    }
}

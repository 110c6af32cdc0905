/*
 * Wraps one server folder of a RemoteStore over Jakarta Mail, keeping at most one open Jakarta
 * folder handle in folder and asking the store for a fresh closed handle when a call needs no open
 * folder. Messages are handed out as RemoteMessages that carry only a uid. Every later operation
 * (fetch, setFlags, copy, move, delete) maps those uids back to server messages through
 * findMessages, so the folder must be opened with open first. Fetch fills the RemoteMessages by
 * parsing headers or whole message bytes into them, and fetchPart fetches the whole message again
 * to fill one part. Copy, move and append work on IMAP only and return the server's new uids by
 * old uid when the server reports them.
 */
package net.renrira.smail.mail.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.UIDFolder;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.FlagTerm;
import jakarta.mail.search.ReceivedDateTerm;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3Folder;

import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.FolderType;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.messaging.MessageRetrievalListener;

/**
 * A folder on the server. Messages are known by their server uid (the IMAP UID or the POP3
 * UIDL); their envelope, flags and bodies come in with {@link #fetch}. POP3 keeps only the
 * DELETED flag, and deleted POP3 messages go when the folder is closed.
 */
public class RemoteFolder extends Conversation {
    /**
     * The owning store, which supplies the shared connection, the pop3 switch and the session used
     * for appends.
     */
    private final RemoteStore store;
    private final String serverName;
    /**
     * The open Jakarta folder set by open, or null; it may also be a handle the server has since
     * closed, which isOpen checks.
     */
    private Folder folder;

    RemoteFolder(RemoteStore store, String name) {
        super(store.account);
        this.store = store;
        this.name = name;
        // Computed once: the server name with the store's path prefix, used for every server
        // lookup of this folder, while name stays the name the app shows.
        serverName = store.getServerName(name);
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getServerId() {
        return serverName;
    }

    /** The Jakarta Mail folder: the open one, else a closed handle. */
    private Folder jakartaFolder() throws MessagingException {
        // A handle obtained below is not kept, so each call made without an open folder asks the
        // store for a new one.
        if (folder != null) {
            return folder;
        }
        try {
            return store.getStore().getFolder(serverName);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    private Folder openFolder() throws MessagingException {
        // Every operation on messages goes through this, so calling one before open fails with a
        // MessagingException naming the folder.
        if (!isOpen()) {
            throw new MessagingException("Folder " + name + " is not open");
        }
        return folder;
    }

    @Override
    public void open(int mode) throws MessagingException {
        // Any mode other than OPEN_MODE_RW opens the folder read-only.
        int jakartaMode = mode == OPEN_MODE_RW ? Folder.READ_WRITE : Folder.READ_ONLY;
        // A folder already open in the wanted mode is reused as is, so open can be called before
        // each operation without reopening.
        if (isOpen() && folder.getMode() == jakartaMode) {
            return;
        }
        // A folder open in the other mode is closed first, which on POP3 also removes the messages
        // flagged DELETED.
        close();
        try {
            Folder newFolder = store.getStore().getFolder(serverName);
            newFolder.open(jakartaMode);
            // Assigned only after the open succeeds, so a failed open leaves folder null.
            folder = newFolder;
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    @Override
    public boolean isOpen() {
        return folder != null && folder.isOpen();
    }

    /**
     * Closes the folder; on POP3 this removes the messages flagged DELETED, on IMAP they stay
     * until {@link #expunge}.
     */
    @Override
    public void close() {
        if (isOpen()) {
            try {
                // The argument is the expunge switch: true on POP3, so DELETED messages are
                // removed, and false on IMAP.
                folder.close(store.pop3);
            } catch (jakarta.mail.MessagingException e) {
                // the folder is closed either way
            }
        }
        // Cleared even when the close failed, so the next open starts from a new handle.
        folder = null;
    }

    @Override
    public boolean exists() {
        try {
            // Any failure, including a lost connection, reads as the folder not existing.
            return jakartaFolder().exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** Creates the folder on the server; false if the server would not. */
    public boolean create(FolderType type) throws MessagingException {
        try {
            // The app's folder type maps to the matching Jakarta constant; any type other than
            // HOLDS_FOLDERS creates a message folder.
            return jakartaFolder().create(type == FolderType.HOLDS_FOLDERS ? Folder.HOLDS_FOLDERS : Folder.HOLDS_MESSAGES);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /** Deletes the folder on the server. */
    @Override
    public void delete(boolean recurse) throws MessagingException {
        // The folder is closed before deleting, and the delete then runs on a fresh closed handle
        // from jakartaFolder.
        close();
        try {
            jakartaFolder().delete(recurse);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    @Override
    public boolean canHold(FolderType type) throws MessagingException {
        try {
            int holds = type == FolderType.HOLDS_FOLDERS ? Folder.HOLDS_FOLDERS : Folder.HOLDS_MESSAGES;
            // getType returns a bit mask, and the folder can hold the type when that bit is set;
            // for example, HOLDS_MESSAGES|HOLDS_FOLDERS holds both.
            return (jakartaFolder().getType() & holds) != 0;
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    @Override
    public int getMessageCount() throws MessagingException {
        try {
            return jakartaFolder().getMessageCount();
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /** -1 when the server can't tell. */
    @Override
    public int getUnreadMessageCount() {
        try {
            return jakartaFolder().getUnreadMessageCount();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getNewMessageCount() throws MessagingException {
        try {
            return jakartaFolder().getNewMessageCount();
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /** Needs the folder open; -1 on POP3. */
    @Override
    public int getFlaggedMessageCount() throws MessagingException {
        if (store.pop3) {
            return -1;
        }
        try {
            // Asks the server for the messages with FLAGGED set and counts the matches; openFolder
            // throws when the folder is closed.
            return openFolder().search(new FlagTerm(new Flags(Flags.Flag.FLAGGED), true)).length;
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    @Override
    public boolean supportsFlag(Flag flag) {
        if (store.pop3) {
            return flag == Flag.DELETED;
        }
        // On IMAP a flag is supported when toFlags maps it to at least one system flag or keyword;
        // flags known only to the app map to none.
        Flags serverFlags = toFlags(new Flag[] { flag });
        return serverFlags.getSystemFlags().length + serverFlags.getUserFlags().length > 0;
    }

    @Override
    public String getUidFromMessage(MailMessage message) {
        return message.getUid();
    }

    /** The message with the uid; nothing is fetched yet. */
    @Override
    public MailMessage getMessage(String uid) {
        return new RemoteMessage(uid, this);
    }

    private String getUid(Message message) throws jakarta.mail.MessagingException {
        // POP3 uids are the UIDL strings, and IMAP uids are numeric UIDs written in decimal, which
        // findMessages parses back with Long.parseLong.
        if (folder instanceof POP3Folder) {
            return ((POP3Folder) folder).getUID(message);
        }
        return Long.toString(((UIDFolder) folder).getUID(message));
    }

    /**
     * The messages with sequence numbers start to end (from 1, oldest first); on IMAP those
     * received before earliestDate are left out.
     */
    @Override
    public MailMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        try {
            Folder open = openFolder();
            // end is clamped to the message count: with 10 messages, start 5 and end 20 give
            // messages 5 to 10, and start 11 gives an empty array.
            end = Math.min(end, open.getMessageCount());
            if (start < 1 || start > end) {
                return new MailMessage[0];
            }
            Message[] messages = open.getMessages(start, end);
            // The date filter is a server search within the chosen messages; on POP3 it is not
            // applied and every chosen message is returned.
            if (earliestDate != null && !store.pop3) {
                messages = open.search(new ReceivedDateTerm(ComparisonTerm.GE, earliestDate), messages);
            }
            return toMessages(messages, listener);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    @Override
    public MailMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        try {
            return toMessages(openFolder().getMessages(), listener);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /** The messages of these uids that are on the server; null uids gives all. */
    @Override
    public MailMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        if (uids == null) {
            return getMessages(listener);
        }
        try {
            // Called only for its check that the folder is open.
            openFolder();
            List<Message> found = new ArrayList<Message>();
            // The order is that of the server lookup, not of uids; uids not found on the server
            // and repeated uids add nothing.
            for (Message message : findMessages(Arrays.asList(uids)).values()) {
                found.add(message);
            }
            return toMessages(found.toArray(new Message[found.size()]), listener);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    private MailMessage[] toMessages(Message[] messages, MessageRetrievalListener listener)
            throws jakarta.mail.MessagingException {
        // The UIDs of all the messages are fetched in one request before getUid reads them one by
        // one.
        jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        folder.fetch(messages, profile);
        MailMessage[] result = new MailMessage[messages.length];
        for (int i = 0; i < messages.length; i++) {
            String uid = getUid(messages[i]);
            if (listener != null) {
                // The listener hears each message start and finish with its index and the total,
                // then the total once more at the end; messages are only wrapped here, and nothing
                // else is fetched.
                listener.messageStarted(uid, i, messages.length);
            }
            result[i] = new RemoteMessage(uid, this);
            if (listener != null) {
                listener.messageFinished(result[i], i, messages.length);
            }
        }
        if (listener != null) {
            listener.messagesFinished(messages.length);
        }
        return result;
    }

    /** The server messages of the uids, by uid; uids not on the server are left out. */
    private Map<String, Message> findMessages(List<String> uids) throws jakarta.mail.MessagingException {
        // Keyed by uid so that fetch can look up each caller message; insertion order keeps the
        // order in which the server returned them.
        Map<String, Message> found = new LinkedHashMap<String, Message>();
        if (folder instanceof UIDFolder) {
            // Every uid must be a decimal number on this path, or parseLong throws
            // NumberFormatException.
            long[] numbers = new long[uids.size()];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Long.parseLong(uids.get(i));
            }
            for (Message message : ((UIDFolder) folder).getMessagesByUID(numbers)) {
                // getMessagesByUID gives null for uids not on the server; those and expunged
                // messages are skipped.
                if (message != null && !message.isExpunged()) {
                    found.put(getUid(message), message);
                }
            }
        } else {
            // Without UID lookup, every message of the folder is read with its uid and matched
            // against the list.
            Message[] messages = folder.getMessages();
            jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(messages, profile);
            for (Message message : messages) {
                String uid = getUid(message);
                if (uids.contains(uid)) {
                    found.put(uid, message);
                }
            }
        }
        return found;
    }

    private static List<String> uidsOf(MailMessage[] messages) {
        List<String> uids = new ArrayList<String>();
        for (MailMessage message : messages) {
            uids.add(message.getUid());
        }
        return uids;
    }

    /**
     * Maps the app messages to their server messages, dropping those not on the server; the folder
     * must be open.
     */
    private Message[] findMessages(MailMessage[] messages) throws MessagingException {
        openFolder();
        try {
            return findMessages(uidsOf(messages)).values().toArray(new Message[0]);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /**
     * Fills the messages in: FLAGS their flags, ENVELOPE their header, size and date, BODY and
     * BODY_SANE the whole message, STRUCTURE likewise.
     */
    @Override
    public void fetch(MailMessage[] messages, FetchProfile fp, MessageRetrievalListener listener)
            throws MessagingException {
        // A null or empty array returns at once, and the folder need not be open then.
        if (messages == null || messages.length == 0) {
            return;
        }
        openFolder();
        try {
            // All uids are resolved in one lookup; messages missing on the server are skipped
            // below without any call to the listener.
            Map<String, Message> found = findMessages(uidsOf(messages));
            jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
            if (fp.contains(FetchItem.FLAGS)) {
                profile.add(jakarta.mail.FetchProfile.Item.FLAGS);
            }
            if (fp.contains(FetchItem.ENVELOPE)) {
                profile.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
                // SIZE goes with ENVELOPE because the size is set from it below.
                profile.add(jakarta.mail.FetchProfile.Item.SIZE);
            }
            // Flags, envelope and size for all found messages are fetched in one batch before the
            // loop reads them message by message.
            folder.fetch(found.values().toArray(new Message[0]), profile);
            // STRUCTURE is served like BODY: the whole message is downloaded and parsed.
            boolean body = fp.contains(FetchItem.BODY) || fp.contains(FetchItem.BODY_SANE)
                    || fp.contains(FetchItem.STRUCTURE);
            for (int i = 0; i < messages.length; i++) {
                Message remote = found.get(messages[i].getUid());
                if (remote == null) {
                    continue;
                }
                // Messages of this folder are RemoteMessages (getMessage, getMessages).
                RemoteMessage message = (RemoteMessage) messages[i];
                if (listener != null) {
                    listener.messageStarted(message.getUid(), i, messages.length);
                }
                if (fp.contains(FetchItem.FLAGS)) {
                    for (Flag flag : Flag.values()) {
                        // Each supported flag is set from the server state, so flags cleared on
                        // the server are cleared here too; setFlagInternal changes only the local
                        // copy and does not write back to the server.
                        if (supportsFlag(flag)) {
                            message.setFlagInternal(flag, remote.getFlags().contains(toFlags(new Flag[] { flag })));
                        }
                    }
                }
                if (fp.contains(FetchItem.ENVELOPE)) {
                    // getSize gives -1 when the size is unknown, and that is stored as 0.
                    message.setSizeInternal(Math.max(0, remote.getSize()));
                    message.setInternalDate(remote.getReceivedDate());
                    // Only the header is parsed when no body is wanted; when a body is wanted, the
                    // full parse below brings the header along, so it is not parsed twice.
                    if (!body) {
                        message.parseInternal(headerStream(remote));
                    }
                }
                if (body) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole raw message is buffered in memory and parsed into the
                    // RemoteMessage, replacing its header and body.
                    remote.writeTo(out);
                    message.parseInternal(new ByteArrayInputStream(out.toByteArray()));
                }
                if (listener != null) {
                    listener.messageFinished(message, i, messages.length);
                }
            }
        } catch (IOException e) {
            throw new MessagingException("Unable to read the message", e);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /**
     * Fills in the body of one part of the message: the message is read again and the part at
     * the same place gives its body.
     */
    @Override
    public void fetchPart(MailMessage message, MailPart part, MessageRetrievalListener listener)
            throws MessagingException {
        // Collects the child indices from the message root down to the part; for example, the
        // second child of the first child gives [0, 1].
        List<Integer> path = new ArrayList<Integer>();
        if (!findPath(message, part, path)) {
            throw new MessagingException("The part is not in message " + message.getUid());
        }
        // A fresh RemoteMessage is filled so that the caller's message keeps its own part objects;
        // only the body is taken from the copy.
        RemoteMessage copy = new RemoteMessage(message.getUid(), this);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        fetch(new MailMessage[] { copy }, fp, null);
        MailPart source = copy;
        // Walks the same index path in the message fetched again; if a level is no longer
        // multipart, the structure differs and the fetch fails.
        for (int index : path) {
            if (!(source.getBody() instanceof Multipart)) {
                throw new MessagingException("Message " + message.getUid() + " has changed on the server");
            }
            source = ((Multipart) source.getBody()).getBodyPart(index);
        }
        // The caller's part object gets the body, and the listener is told once, as index 0 of 1.
        part.setBody(source.getBody());
        if (listener != null) {
            listener.messageFinished(message, 0, 1);
        }
    }

    /** The indices leading from a part down to the wanted one, added to path. */
    private static boolean findPath(MailPart from, MailPart part, List<Integer> path) {
        // Parts are matched by identity, not by equality.
        if (from == part) {
            return true;
        }
        if (from.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) from.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                // Depth-first search: the index is pushed before descending and popped when that
                // subtree does not hold the part, so on success path holds exactly the route.
                path.add(i);
                if (findPath(multipart.getBodyPart(i), part, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    /** The header of a server message as a message without a body. */
    private static InputStream headerStream(Message remote) throws jakarta.mail.MessagingException {
        StringBuilder header = new StringBuilder();
        // The server message must be a Jakarta MimeMessage for this cast.
        Enumeration<String> lines = ((jakarta.mail.internet.MimeMessage) remote).getAllHeaderLines();
        while (lines.hasMoreElements()) {
            header.append(lines.nextElement()).append("\r\n");
        }
        // The blank line ends the header, so the parser sees a message with an empty body.
        header.append("\r\n");
        // ISO-8859-1 turns each char up to 0xFF into that same single byte.
        return new ByteArrayInputStream(header.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The server flags of the app flags; the app's own X_ flags have none. */
    private static Flags toFlags(Flag[] flags) {
        Flags result = new Flags();
        for (Flag flag : flags) {
            switch (flag) {
                case SEEN:
                    result.add(Flags.Flag.SEEN);
                    break;
                case ANSWERED:
                    result.add(Flags.Flag.ANSWERED);
                    break;
                case FLAGGED:
                    result.add(Flags.Flag.FLAGGED);
                    break;
                case DELETED:
                    result.add(Flags.Flag.DELETED);
                    break;
                case FORWARDED:
                    // FORWARDED has no system flag and is stored as the $Forwarded keyword.
                    result.add("$Forwarded");
                    break;
                // Any other flag adds nothing, so the result may be empty.
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public void setFlags(MailMessage[] messages, Flag[] flags, boolean value) throws MessagingException {
        // Messages whose uids are not on the server are dropped before flagging.
        setFlags(findMessages(messages), flags, value);
    }

    /** Sets the flags on every message of the open folder. */
    @Override
    public void setFlags(Flag[] flags, boolean value) throws MessagingException {
        try {
            setFlags(openFolder().getMessages(), flags, value);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    private void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
        Flags serverFlags = toFlags(flags);
        // On POP3 only DELETED is sent, whatever else was asked for.
        if (store.pop3) {
            serverFlags = new Flags();
            if (Arrays.asList(flags).contains(Flag.DELETED)) {
                serverFlags.add(Flags.Flag.DELETED);
            }
        }
        // No server call is made when there are no messages or no flag maps to a server flag.
        if (messages.length == 0 || (serverFlags.getSystemFlags().length == 0 && serverFlags.getUserFlags().length == 0)) {
            return;
        }
        try {
            openFolder().setFlags(messages, serverFlags, value);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /** Removes the messages flagged DELETED (IMAP; POP3 does so on close). */
    public void expunge() throws MessagingException {
        // Does nothing on POP3, where close removes the messages.
        if (store.pop3) {
            return;
        }
        try {
            openFolder().expunge();
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /** The uids the server gave the messages in the target folder, by old uid. */
    private Map<String, String> uidMap(Message[] messages, AppendUID[] newUids) throws jakarta.mail.MessagingException {
        Map<String, String> uids = new HashMap<String, String>();
        // newUids runs parallel to messages; a null array, meaning the server gave no uids, yields
        // an empty map, and null entries are skipped.
        for (int i = 0; newUids != null && i < messages.length; i++) {
            if (newUids[i] != null) {
                // The key is the message's uid in this folder and the value its uid in the target.
                uids.put(getUid(messages[i]), Long.toString(newUids[i].uid));
            }
        }
        return uids;
    }

    private IMAPFolder imapFolder(Conversation target) throws MessagingException {
        if (store.pop3) {
            throw new MessagingException("POP3 has only one folder");
        }
        // The target must be a RemoteFolder; its Jakarta handle is used as jakartaFolder gives it,
        // open or not.
        return (IMAPFolder) ((RemoteFolder) target).jakartaFolder();
    }

    /**
     * Copies the messages to the target folder of this store. Returns the new uids by old uid
     * (empty if the server doesn't tell them).
     */
    @Override
    public Map<String, String> getUidsFromMessagesWithFolder(MailMessage[] messages, Conversation target)
            throws MessagingException {
        // Fails on POP3 before any message lookup.
        IMAPFolder targetFolder = imapFolder(target);
        Message[] remote = findMessages(messages);
        if (remote.length == 0) {
            return new HashMap<String, String>();
        }
        try {
            // The copy leaves the originals in place with their flags unchanged.
            return uidMap(remote, ((IMAPFolder) folder).copyUIDMessages(remote, targetFolder));
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /**
     * Moves the messages to the target folder of this store (without MOVE: copies them and flags
     * the originals DELETED). Returns the new uids by old uid.
     */
    @Override
    public Map<String, String> getUidsFromMessagesInFolder(MailMessage[] messages, Conversation target)
            throws MessagingException {
        IMAPFolder targetFolder = imapFolder(target);
        Message[] remote = findMessages(messages);
        if (remote.length == 0) {
            return new HashMap<String, String>();
        }
        try {
            // With the MOVE capability the server moves the messages in one step.
            if (((IMAPStore) store.getStore()).hasCapability("MOVE")) {
                Map<String, String> uids = new HashMap<String, String>();
                // the uids before the messages leave the folder
                String[] oldUids = new String[remote.length];
                for (int i = 0; i < remote.length; i++) {
                    oldUids[i] = getUid(remote[i]);
                }
                AppendUID[] newUids = ((IMAPFolder) folder).moveUIDMessages(remote, targetFolder);
                // oldUids[i] and newUids[i] are paired by index.
                for (int i = 0; newUids != null && i < remote.length; i++) {
                    if (newUids[i] != null) {
                        uids.put(oldUids[i], Long.toString(newUids[i].uid));
                    }
                }
                return uids;
            }
            // Without MOVE the messages are copied and the originals flagged DELETED; they stay on
            // the server until expunge or close removes them.
            Map<String, String> uids = uidMap(remote, ((IMAPFolder) folder).copyUIDMessages(remote, targetFolder));
            folder.setFlags(remote, new Flags(Flags.Flag.DELETED), true);
            return uids;
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
    }

    /**
     * Deletes the messages: moved to the trash folder (created if missing), or flagged DELETED
     * when this is the trash, there is none, or the store is POP3. Returns the uids in the trash
     * by old uid.
     */
    @Override
    public Map<String, String> delete(MailMessage[] messages, String trashFolderName) throws MessagingException {
        // In these cases the messages are flagged in place and null is returned instead of a map.
        if (store.pop3 || trashFolderName == null || trashFolderName.isEmpty() || trashFolderName.equals(name)) {
            setFlags(messages, new Flag[] { Flag.DELETED }, true);
            return null;
        }
        RemoteFolder trash = store.getFolder(trashFolderName);
        // The trash is created on demand as a message folder before the move.
        if (!trash.exists()) {
            trash.create(FolderType.HOLDS_MESSAGES);
        }
        return getUidsFromMessagesInFolder(messages, trash);
    }

    /**
     * Appends the messages to this folder with their flags. Returns the server uids by the
     * messages' own uids.
     */
    @Override
    public Map<String, String> getUidsFromMessages(MailMessage[] messages) throws MessagingException {
        Map<String, String> uids = new HashMap<String, String>();
        if (store.pop3) {
            throw new MessagingException("POP3 can't append messages");
        }
        try {
            // Appends go through a handle of this folder, which need not be open.
            Folder target = jakartaFolder();
            for (MailMessage message : messages) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each message is serialized and parsed into a Jakarta MimeMessage in the store's
                // session.
                message.writeTo(out);
                jakarta.mail.internet.MimeMessage mimeMessage = new jakarta.mail.internet.MimeMessage(
                        store.session, new ByteArrayInputStream(out.toByteArray()));
                // The app flags are mapped with toFlags, and flags with no server form are
                // dropped.
                mimeMessage.setFlags(toFlags(message.getFlags()), true);
                // One message is appended per call, so newUids[0] is its uid; nothing is recorded
                // when the server reports none.
                AppendUID[] newUids = ((IMAPFolder) target).appendUIDMessages(new Message[] { mimeMessage });
                if (newUids != null && newUids[0] != null) {
                    uids.put(message.getUid(), Long.toString(newUids[0].uid));
                }
            }
        } catch (IOException e) {
            throw new MessagingException("Unable to write the message", e);
        } catch (jakarta.mail.MessagingException e) {
            throw RemoteStore.toMessagingException(e);
        }
        return uids;
    }
}

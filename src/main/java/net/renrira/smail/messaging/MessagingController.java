/*
 * Runs the app's mail work for every account on one daemon thread fed by a queue of Command jobs;
 * most public methods only queue a Runnable, and the *Synchronous methods do the work on that
 * thread. A change is first made in the LocalStore and then, depending on the store type from the
 * account's URI and on whether the folder is local-only, recorded as a SyncCommand row that
 * processPendingCommandsSynchronous later replays against the RemoteFolder. A temporary failure
 * stops the replay and leaves the rest of the commands queued. Folder sync runs pending commands
 * first, then compares the newest server messages with the stored ones. Listeners hear results on
 * the worker thread, and notifiedMessages, guarded by its own lock, keeps the per-account new-mail
 * counts.
 */
package net.renrira.smail.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.AccountStats;
import net.renrira.smail.MessageReference;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.crypto.SmimeDecryptor;
import net.renrira.smail.crypto.SmimeUtils;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.CertificateException2;
import net.renrira.smail.mail.Conversation;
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
import net.renrira.smail.mail.Transport;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.store.AttachmentPart;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.mail.store.LocalStore;
import net.renrira.smail.mail.store.RemoteFolder;
import net.renrira.smail.mail.store.StorageUnavailableException;
import net.renrira.smail.mail.store.SyncCommand;
import net.renrira.smail.mail.store.WrappedStorageException;
import net.renrira.smail.provider.GroupContactsProvider;

/**
 * All mail work of the app: folder lists, folder sync, loading messages and attachments, flags,
 * move, copy, delete, sending and drafts. The work runs one job at a time on a background thread;
 * changes meant for the server are first made in the local store and queued as pending commands
 * (SyncCommand), which run against the server in order and stay queued while it can't be reached.
 * Listeners hear about the work on the background thread.
 */
public class MessagingController implements Runnable {
    /**
     * Log tag for everything logged here.
     */
    private static final String TAG = "secmail";

    /**
     * Shared zero-length arrays handed to toArray and used when there is nothing to fetch.
     */
    static final MailMessage[] EMPTY_MESSAGE_ARRAY = new MailMessage[0];
    static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** Arguments: folder, flag name, "true" or "false", uids. */
    static final String PENDING_COMMAND_SET_FLAG = "net.renrira.smail.MessagingController.setFlag";
    /** Arguments: source folder, destination folder, "true" to copy, uids. */
    static final String PENDING_COMMAND_MOVE_OR_COPY = "net.renrira.smail.MessagingController.moveOrCopy";
    /** Arguments: folder, uid of the local message to upload. */
    static final String PENDING_COMMAND_APPEND = "net.renrira.smail.MessagingController.append";
    /** No arguments. */
    static final String PENDING_COMMAND_EMPTY_TRASH = "net.renrira.smail.MessagingController.emptyTrash";

    /** LocalFolder gives messages that are not on the server uids with this prefix. */
    private static final String LOCAL_UID_PREFIX = "local:";
    /** The flags a folder sync takes over from the server. */
    private static final Flag[] SYNC_FLAGS = { Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED, Flag.FORWARDED };
    /**
     * Channel id that buildNotification registers and posts to on API 26 and later.
     */
    private static final String NOTIFICATION_CHANNEL = "mail";
    /**
     * Base ids to which each account adds its account number: account 3 gets 1003 for new mail,
     * 2003 for incoming and 3003 for outgoing failures. Ids of different kinds stay apart while
     * account numbers are below 1000.
     */
    private static final int NOTIFICATION_NEW_MAIL = 1000;
    private static final int NOTIFICATION_INCOMING_FAILED = 2000;
    private static final int NOTIFICATION_OUTGOING_FAILED = 3000;
    /** ContactsProvider's CONTENT_URI. */
    private static final Uri CONTACTS_URI = Uri.parse("content://net.renrira.smail.provider.contacts/contacts");

    /**
     * The single controller, built lazily under the class lock in getInstance.
     */
    private static MessagingController instance;

    /**
     * Replaced by each getInstance call; used for notifications, resources, contacts and the cache
     * directory.
     */
    private Context context;
    /**
     * Unbounded FIFO: putBackground adds at the tail and the worker takes from the head, so jobs
     * of all accounts run one after another.
     */
    private final BlockingQueue<Command> queue = new LinkedBlockingQueue<Command>();
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the worker
     * iterates over them.
     */
    private final Set<MessageCallback> listeners = new CopyOnWriteArraySet<MessageCallback>();
    /** The new messages that the new-mail notification of an account counts, as folder + "\n" + uid. */
    private final Map<String, Set<String>> notifiedMessages = new HashMap<String, Set<String>>();
    /** The number of the account on screen, which gets no new-mail notification; null for none. */
    private volatile String currentAccountNumber;

    /**
     * One queued job: a description for the log, the work, and the owning account's uuid.
     */
    private static class Command {
        final String description;
        final Runnable runnable;
        /**
         * Null for jobs queued without an account; releaseAccount drops jobs by matching this.
         */
        final String accountUuid;

        Command(String description, Runnable runnable, String accountUuid) {
            this.description = description;
            this.runnable = runnable;
            this.accountUuid = accountUuid;
        }
    }

    /**
     * Starts the single worker thread; as a daemon it doesn't keep the process alive on its own.
     */
    private MessagingController(Context context) {
        this.context = context;
        Thread thread = new Thread(this, "MessagingController");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The first call builds the controller and its thread; each call then swaps in the caller's
     * application context, or the given context when there is none.
     */
    public static synchronized MessagingController getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new MessagingController(appContext);
        }
        instance.context = appContext;
        return instance;
    }

    /** The background thread: runs the queued jobs in order. */
    @Override
    public void run() {
        // Jobs run one at a time; an interrupt while waiting ends the thread, and queued jobs then
        // no longer run.
        while (true) {
            Command command;
            try {
                command = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                command.runnable.run();
            } catch (WrappedStorageException e) {
                // The local storage is away for now; the job waits and comes round again.
                Logger.w(TAG, "Storage not available for " + command.description + ", queued again");
                // A storage failure pauses the whole worker for one second and then puts the job
                // at the tail, behind jobs queued meanwhile, so it may run after later work; it
                // comes round until storage is back.
                SystemClock.sleep(1000);
                queue.add(command);
            } catch (RuntimeException e) {
                // Any other unchecked failure is logged and the job dropped; checked
                // MessagingExceptions have to be handled inside each job.
                Logger.e(TAG, "Error running " + command.description, e);
            }
        }
    }

    /** Queues a job for the background thread; listener is the one who asked for it, if any. */
    void putBackground(String description, MessageCallback listener, Runnable runnable) {
        // Queued without an account, so releaseAccount can't drop it.
        putBackground(description, listener, runnable, null);
    }

    /** The same for a job of the account, which releaseAccount can drop. */
    private void putBackground(String description, MessageCallback listener, Runnable runnable, Account account) {
        // Only the account's uuid is kept with the job.
        queue.add(new Command(description, runnable, account == null ? null : account.getUuid()));
    }

    public void addListener(MessageCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageCallback listener) {
        listeners.remove(listener);
    }

    public Set<MessageCallback> getListeners() {
        return listeners;
    }

    /** The registered listeners and, if not null, the given one. */
    public Set<MessageCallback> getListenersIncluding(MessageCallback listener) {
        // A copy in registration order with the extra listener last; a listener already registered
        // is not called twice.
        Set<MessageCallback> result = new LinkedHashSet<MessageCallback>(listeners);
        if (listener != null) {
            result.add(listener);
        }
        return result;
    }

    /** Logs a failure of the account's mail work. */
    public void addErrorMessage(Account account, String subject, Throwable t) {
        // Nothing is shown to the user here; the failure is only logged with the account
        // description.
        Logger.e(TAG, (subject == null ? "Mail error" : subject) + " (" + account.getDescription() + ")", t);
    }

    /**
     * A store URI that fails to decode gives "", which matches neither IMAP nor EAS in the checks
     * that use this.
     */
    private static String storeType(Account account) {
        try {
            return AccountInfoReader.decodeStoreUri(account.getStoreUri()).type;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Only IMAP keeps folders other than the inbox on the server; POP3 and the rest trash locally. */
    public boolean isTrashLocalOnly(Account account) {
        // True for every type but IMAP, EAS and an unreadable URI included.
        return !"IMAP".equals(storeType(account));
    }

    private boolean isLocalOnly(Account account, String folder) {
        // && binds tighter than ||: the outbox is always local-only, and any other folder but the
        // inbox is local-only when the store keeps only the inbox on the server. Example: on POP3
        // Sent is local-only and Inbox is not; on IMAP only the outbox is.
        return isTrashLocalOnly(account) && !folder.equals(account.getInboxFolderName())
                || folder.equals(account.getOutboxFolderName());
    }

    /** Messages that are not yet on the server (no server uid) can't be moved. */
    public boolean isMoveCapable(MailMessage message) {
        // "local:" uids mark messages the server doesn't have yet.
        return !message.getUid().startsWith(LOCAL_UID_PREFIX);
    }

    /** Closes a folder; null is allowed. */
    void closeFolder(Conversation folder) {
        if (folder != null) {
            folder.close();
        }
    }

    /**
     * The remote store's folder is cast to RemoteFolder for its setFlags, expunge and uid-map
     * methods.
     */
    private RemoteFolder remoteFolder(Account account, String name) throws MessagingException {
        return (RemoteFolder) account.getRemoteStore().getFolder(name);
    }

    /**
     * Order is kept; serverOnly drops "local:" uids, which is how pending commands carry only
     * server uids.
     */
    private static String[] uidsOf(List<? extends MailMessage> messages, boolean serverOnly) {
        List<String> uids = new ArrayList<String>();
        for (MailMessage message : messages) {
            if (!serverOnly || !message.getUid().startsWith(LOCAL_UID_PREFIX)) {
                uids.add(message.getUid());
            }
        }
        return uids.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Example: first {"Inbox", "SEEN", "true"} and uids {"7", "9"} give {"Inbox", "SEEN", "true",
     * "7", "9"}; the pending handlers read uids from index 3 on.
     */
    private static String[] commandArguments(String[] first, String[] uids) {
        String[] arguments = Arrays.copyOf(first, first.length + uids.length);
        System.arraycopy(uids, 0, arguments, first.length, uids.length);
        return arguments;
    }

    /** A failure that may pass: the server could not be reached or refused the login. */
    private static boolean isTemporary(MessagingException e) {
        // A temporary failure stops pending replay with the command kept, and makes a sync rethrow
        // a remote-open failure; anything else counts as final and the command is dropped.
        if (e instanceof AuthException || e instanceof CertificateException2 || e instanceof StorageUnavailableException) {
            return true;
        }
        // Walks the cause chain, so an IOException wrapped in MessagingExceptions still counts.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof IOException || t instanceof jakarta.mail.FolderClosedException
                    || t instanceof jakarta.mail.StoreClosedException) {
                return true;
            }
        }
        return false;
    }

    private static String rootMessage(Throwable t) {
        // Follows causes to the deepest one, stopping at a cause that is its own cause; its
        // message is used, or the outer message when the root has none.
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage() != null ? root.getMessage() : t.getMessage();
    }

    // ---- local messages by id and thread ----

    /** The stored messages (not deleted) meeting the SQL condition on messages m and folders f. */
    private static List<LocalMessage> messagesWhere(LocalStore store, String condition, String... args)
            throws MessagingException {
        // condition is pasted into the SQL and args are bound to its ? marks, so values must only
        // go in args. Rows marked deleted are left out and rows come in local id order.
        List<String[]> rows = new ArrayList<String[]>();
        Cursor cursor = store.getDatabase().rawQuery("SELECT f.name, m.uid FROM messages m JOIN folders f"
                + " ON f.id = m.folder_id WHERE m.deleted = 0 AND " + condition + " ORDER BY m.id", args);
        // The cursor is read to the end and closed before any folder is touched.
        try {
            while (cursor.moveToNext()) {
                rows.add(new String[] { cursor.getString(0), cursor.getString(1) });
            }
        } finally {
            cursor.close();
        }
        // One LocalFolder per name serves all its rows; a row whose message can't be loaded is
        // skipped.
        Map<String, LocalFolder> folders = new HashMap<String, LocalFolder>();
        List<LocalMessage> messages = new ArrayList<LocalMessage>();
        for (String[] row : rows) {
            LocalFolder folder = folders.get(row[0]);
            if (folder == null) {
                folder = store.getFolder(row[0]);
                folders.put(row[0], folder);
            }
            LocalMessage message = folder.getMessage(row[1]);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** All messages of the threads of the given messages, each thread taken in its message's folder. */
    List<MailMessage> collectMessages(Account account, List messages) throws MessagingException {
        // messages is a raw list; each item has to be a MailMessage with a folder.
        LocalStore store = account.getLocalStore();
        Set<Long> done = new HashSet<Long>();
        List<MailMessage> result = new ArrayList<MailMessage>();
        for (Object item : messages) {
            MailMessage message = (MailMessage) item;
            // A stored message (id other than -1) is used as is; any other is looked up by folder
            // name and uid, and one not stored is skipped.
            LocalMessage local = message instanceof LocalMessage && message.getId() != -1 ? (LocalMessage) message
                    : store.getFolder(message.getFolder().getName()).getMessage(message.getUid());
            // done holds the local ids already collected, so a thread reached through several of
            // its messages is collected once.
            if (local == null || !done.add(local.getId())) {
                continue;
            }
            // The thread is limited to the seed message's folder; members in other folders are not
            // taken.
            for (LocalMessage member : messagesWhere(store, "m.thread_root = (SELECT thread_root FROM messages"
                    + " WHERE id = ?) AND f.name = ?", Long.toString(local.getId()), message.getFolder().getName())) {
                // The seed's id is already in done, so the second test lets it in, while members
                // collected for an earlier seed are skipped. Example: A and B share a thread and
                // both are passed: A yields A and B, then B is skipped as already done.
                if (done.add(member.getId()) || member.getId() == local.getId()) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Groups by folder name in first-seen order.
     */
    private static Map<String, List<LocalMessage>> byFolder(List<LocalMessage> messages) {
        Map<String, List<LocalMessage>> folders = new LinkedHashMap<String, List<LocalMessage>>();
        for (LocalMessage message : messages) {
            List<LocalMessage> list = folders.get(message.getFolder().getName());
            if (list == null) {
                list = new ArrayList<LocalMessage>();
                folders.put(message.getFolder().getName(), list);
            }
            list.add(message);
        }
        return folders;
    }

    /** Hands the messages to the listener one account and folder at a time. */
    private void actOnMessages(List<MailMessage> messages, MessageBatchListener actor) {
        // Groups by account, then by folder, in first-seen order, and calls onDeleted once per
        // group.
        Map<Account, Map<Conversation, List<MailMessage>>> groups = new LinkedHashMap<Account, Map<Conversation, List<MailMessage>>>();
        Map<String, Conversation> folders = new HashMap<String, Conversation>();
        for (MailMessage message : messages) {
            Conversation folder = message.getFolder();
            Account account = folder.getAccount();
            // The key is account uuid plus folder name, and the first Conversation seen for a key
            // is reused, so messages carrying different objects for the same folder land in one
            // group.
            String key = account.getUuid() + "\n" + folder.getName();
            if (folders.containsKey(key)) {
                folder = folders.get(key);
            } else {
                folders.put(key, folder);
            }
            Map<Conversation, List<MailMessage>> accountGroups = groups.get(account);
            if (accountGroups == null) {
                accountGroups = new LinkedHashMap<Conversation, List<MailMessage>>();
                groups.put(account, accountGroups);
            }
            List<MailMessage> list = accountGroups.get(folder);
            if (list == null) {
                list = new ArrayList<MailMessage>();
                accountGroups.put(folder, list);
            }
            list.add(message);
        }
        for (Map.Entry<Account, Map<Conversation, List<MailMessage>>> account : groups.entrySet()) {
            for (Map.Entry<Conversation, List<MailMessage>> folder : account.getValue().entrySet()) {
                actor.onDeleted(account.getKey(), folder.getKey(), folder.getValue());
            }
        }
    }

    // ---- folders ----

    /** Reports the account's local folders; with refreshRemote (or none stored) the list comes from the server first. */
    public void listFolders(final Account account, final boolean refreshRemote, final MessageCallback listener) {
        // Queued under the account so releaseAccount can drop it.
        putBackground("listFolders", listener, new Runnable() {
            @Override
            public void run() {
                listFoldersSynchronous(account, refreshRemote, listener);
            }
        }, account);
    }

    private void listFoldersSynchronous(Account account, boolean refreshRemote, MessageCallback listener) {
        try {
            LocalStore store = account.getLocalStore();
            List<LocalFolder> folders = store.getFolders(false);
            // The server is asked when a refresh is requested or nothing is stored yet; a server
            // failure is logged and the local list is still reported.
            if (refreshRemote || folders.isEmpty()) {
                try {
                    refreshRemoteFolders(account);
                } catch (MessagingException e) {
                    addErrorMessage(account, "Unable to list the folders on the server", e);
                }
                // Read again so folders added or removed by the refresh show.
                folders = store.getFolders(false);
            }
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.listFolders(account, folders.toArray(new Conversation[folders.size()]));
            }
        } catch (MessagingException e) {
            addErrorMessage(account, "Unable to list the local folders", e);
        }
    }

    /** Takes the server's folders into the local store; the special folders are always kept. */
    private void refreshRemoteFolders(Account account) throws MessagingException {
        LocalStore store = account.getLocalStore();
        // The special folders are created locally and kept even when the server lacks them.
        Set<String> names = new HashSet<String>(Arrays.asList(account.getInboxFolderName(),
                account.getOutboxFolderName(), account.getDraftsFolderName(), account.getSentFolderName(),
                account.getTrashFolderName(), account.getSpamFolderName()));
        for (String name : names) {
            store.getFolder(name).create(FolderType.HOLDS_MESSAGES);
        }
        // Each folder the server lists gets a local folder of the same name.
        for (Conversation folder : account.getRemoteStore().getFolders(false)) {
            names.add(folder.getName());
            store.getFolder(folder.getName()).create(FolderType.HOLDS_MESSAGES);
        }
        // Pruning happens only on IMAP: local folders the server doesn't list are deleted
        // recursively, the special ones excepted. On other stores extra folders stay.
        if (!isTrashLocalOnly(account)) {
            for (LocalFolder folder : store.getFolders(false)) {
                if (!names.contains(folder.getName())) {
                    folder.delete(true);
                }
            }
        }
    }

    // ---- sync ----

    public void synchronizeMailbox(final Account account, final String folder, final MessageCallback listener,
            final Conversation providedRemoteFolder) {
        // Queued under the account; a provided remote folder is left open for its owner.
        putBackground("synchronizeMailbox", listener, new Runnable() {
            @Override
            public void run() {
                synchronizeMailboxSynchronous(account, folder, listener, providedRemoteFolder);
            }
        }, account);
    }

    /** Synchronizes the folder of the same name in each account. */
    public void synchronizeMailboxes(Account[] accounts, String folder, MessageCallback listener,
            Conversation providedRemoteFolder) {
        // Each account gets its own queued job, in array order, all with the same provided folder.
        for (Account account : accounts) {
            synchronizeMailbox(account, folder, listener, providedRemoteFolder);
        }
    }

    /**
     * Brings the local folder in line with the server: pending commands run first, then the newest
     * messages up to the visible limit are compared. New ones are downloaded (whole up to the
     * account's auto-download size, else their header only), flags are taken over, and local
     * messages no longer on the server are removed. A folder the server doesn't have stays local.
     */
    void synchronizeMailboxSynchronous(Account account, String folder, MessageCallback listener,
            Conversation providedRemoteFolder) {
        for (MessageCallback l : getListenersIncluding(listener)) {
            l.synchronizeMailboxStarted(account, folder);
        }
        Conversation remoteFolder = null;
        LocalFolder localFolder = null;
        try {
            // Pending commands run first so local changes reach the server before flags are
            // compared; otherwise the comparison below would take the server's old flags over
            // them. A temporary failure here ends the sync.
            processPendingCommandsSynchronous(account);
            localFolder = account.getLocalStore().getFolder(folder);
            localFolder.create(FolderType.HOLDS_MESSAGES);
            localFolder.open(Conversation.OPEN_MODE_RW);
            int total;
            int newMessages = 0;
            // The outbox is never compared with the server; its total is the local count.
            if (folder.equals(account.getOutboxFolderName())) {
                total = localFolder.getMessageCount();
            } else {
                remoteFolder = providedRemoteFolder != null ? providedRemoteFolder
                        : account.getRemoteStore().getFolder(folder);
                try {
                    remoteFolder.open(Conversation.OPEN_MODE_RW);
                } catch (MessagingException e) {
                    // An open failure counts as a missing server folder only when it is not
                    // temporary and the folder doesn't exist; the local folder is then left as it
                    // is.
                    if (isTemporary(e) || remoteFolder.exists()) {
                        throw e;
                    }
                    remoteFolder = null;
                }
                if (remoteFolder == null) {
                    total = localFolder.getMessageCount();
                } else {
                    total = remoteFolder.getMessageCount();
                    // The window is the folder's visible limit, or the account's display count
                    // when that limit isn't positive.
                    int limit = localFolder.getVisibleLimit() > 0 ? localFolder.getVisibleLimit()
                            : account.getDisplayCount();
                    // Positions count from 1, oldest first, so this asks for the newest limit
                    // messages. Example: total 120 and limit 50 ask for 71 to 120; total 30 asks
                    // for 1 to 30.
                    MailMessage[] remoteMessages = total == 0 ? EMPTY_MESSAGE_ARRAY
                            : remoteFolder.getMessages(Math.max(1, total - limit + 1), total, null, null);
                    newMessages = downloadMessages(account, folder, localFolder, remoteFolder, remoteMessages, listener);
                }
            }
            // The last update time is set in folder and account only after success.
            long now = System.currentTimeMillis();
            localFolder.setLastUpdateTime(now);
            account.setLastUpdateTime(AccountManager.getInstance(context), folder, now);
            int unread = localFolder.getUnreadMessageCount();
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.synchronizeMailboxFinished(account, folder, total, newMessages);
                l.folderStatusChanged(account, folder, unread);
            }
            reportAccountStatus(account, listener);
        } catch (Exception e) {
            String message = rootMessage(e);
            // Only login and certificate failures raise a notification; every failure reaches
            // synchronizeMailboxFailed with the root cause's message.
            if (e instanceof AuthException || e instanceof CertificateException2) {
                showServerFailedNotification(account, ServerType.INCOMING, message);
            }
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.synchronizeMailboxFailed(account, folder, message);
            }
            addErrorMessage(account, "Synchronizing " + folder + " failed", e);
        } finally {
            // A folder passed in by the caller is not closed here.
            if (providedRemoteFolder == null) {
                closeFolder(remoteFolder);
            }
            closeFolder(localFolder);
        }
    }

    /** Compares the server's messages with the stored ones; returns the number of new messages. */
    private int downloadMessages(Account account, String folder, LocalFolder localFolder, Conversation remoteFolder,
            MailMessage[] remoteMessages, MessageCallback listener) throws MessagingException {
        Map<String, LocalMessage> stored = new HashMap<String, LocalMessage>();
        long oldest = Long.MAX_VALUE;
        // Deleted rows are included as markers; oldest is the oldest date among the rest.
        for (LocalMessage message : localFolder.getMessages(null, true)) {
            stored.put(message.getUid(), message);
            if (!message.isSet(Flag.DELETED) && message.getInternalDate() != null) {
                oldest = Math.min(oldest, message.getInternalDate().getTime());
            }
        }
        // With no undeleted stored message that has a date, this is a first sync: no new message
        // counts as older, and no notification is shown.
        boolean firstSync = oldest == Long.MAX_VALUE;
        Set<String> remoteUids = new HashSet<String>();
        List<MailMessage> fresh = new ArrayList<MailMessage>();
        List<MailMessage> known = new ArrayList<MailMessage>();
        // Unstored uids are new, stored live ones known, and stored deleted ones neither, so those
        // are not downloaded again.
        for (MailMessage message : remoteMessages) {
            remoteUids.add(message.getUid());
            LocalMessage local = stored.get(message.getUid());
            if (local == null) {
                fresh.add(message);
            } else if (!local.isSet(Flag.DELETED)) {
                known.add(message);
            }
        }
        // A deleted row stays as a marker, so a message deleted here is not downloaded again.
        for (LocalMessage local : stored.values()) {
            // A stored message is removed when it is not in remoteMessages, which holds only the
            // newest window, so one older than the window goes too. Example: limit 50 and 120 on
            // the server: a stored message at position 40 is deleted locally.
            if (!local.isSet(Flag.DELETED) && !local.getUid().startsWith(LOCAL_UID_PREFIX)
                    && !remoteUids.contains(local.getUid())) {
                local.delete(null);
            }
        }

        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.FLAGS);
        // Flags are fetched only when the server supports SEEN; a message the server marks DELETED
        // is then deleted locally, and each supported SYNC_FLAGS flag that differs takes the
        // server's value.
        if (!known.isEmpty() && remoteFolder.supportsFlag(Flag.SEEN)) {
            remoteFolder.fetch(known.toArray(EMPTY_MESSAGE_ARRAY), fp, null);
            for (MailMessage remote : known) {
                LocalMessage local = stored.get(remote.getUid());
                if (remote.isSet(Flag.DELETED)) {
                    local.delete(null);
                    continue;
                }
                for (Flag flag : SYNC_FLAGS) {
                    if (remoteFolder.supportsFlag(flag) && remote.isSet(flag) != local.isSet(flag)) {
                        local.setFlag(flag, remote.isSet(flag));
                    }
                }
            }
        }
        // No new messages: no envelope or body fetch and no notification.
        if (fresh.isEmpty()) {
            return 0;
        }

        // fp still holds FLAGS, so new messages get flags and envelope in one fetch.
        fp.add(FetchItem.ENVELOPE);
        remoteFolder.fetch(fresh.toArray(EMPTY_MESSAGE_ARRAY), fp, null);
        int maxSize = account.getMaximumAutoDownloadMessageSize();
        List<MailMessage> whole = new ArrayList<MailMessage>();
        for (MailMessage message : fresh) {
            // A non-positive limit downloads every body. Example: limit 32768 and a message of
            // size 40000: only its header is stored, and it is flagged X_DOWNLOADED_PARTIAL.
            if (maxSize <= 0 || message.getSize() <= maxSize) {
                whole.add(message);
            }
        }
        FetchProfile body = new FetchProfile();
        body.add(FetchItem.BODY);
        remoteFolder.fetch(whole.toArray(EMPTY_MESSAGE_ARRAY), body, null);

        int count = 0;
        List<LocalMessage> unread = new ArrayList<LocalMessage>();
        // Newest first, as the list shows them.
        for (int i = fresh.size() - 1; i >= 0; i--) {
            MailMessage remote = fresh.get(i);
            // A message the server already marks deleted is not stored.
            if (remote.isSet(Flag.DELETED)) {
                continue;
            }
            localFolder.appendMessages(new MailMessage[] { remote });
            // The stored copy is read back so flags land on the local row; if it can't be found
            // the message is not counted.
            LocalMessage message = localFolder.getMessage(remote.getUid());
            if (message == null) {
                continue;
            }
            message.setFlag(whole.contains(remote) ? Flag.X_DOWNLOADED_FULL : Flag.X_DOWNLOADED_PARTIAL, true);
            setContentFlags(message);
            count++;
            // A message older than the oldest stored one is backfill and counts toward
            // moreMessageCount; a newer unread one counts as new and goes to the notification.
            // Example: oldest 5000, a message at 4000 is more, an unread one at 6000 is new. On a
            // first sync each unread message counts as new.
            if (!firstSync && message.getInternalDate().getTime() < oldest) {
                account.moreMessageCount++;
            } else if (!message.isSet(Flag.SEEN)) {
                account.newMessageCount++;
                unread.add(message);
            }
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.synchronizeMailboxNewMessage(account, folder, message);
            }
        }
        // Notification only after a first sync, for the inbox or an alarm folder, and only for
        // unread messages newer than the stored ones.
        if (!firstSync && !unread.isEmpty() && (folder.equals(account.getInboxFolderName())
                || account.getAlarmFolders().contains(folder))) {
            notifyNewMail(account, folder, unread);
        }
        return count;
    }

    /** Marks S/MIME mail by its content type and the IBC and certificate servers' validation mail by its header. */
    private static void setContentFlags(LocalMessage message) throws MessagingException {
        // Flags come from the stored copy's top-level type and headers only.
        String mimeType = message.getMimeType();
        if ("application/pkcs7-mime".equals(mimeType) || "application/x-pkcs7-mime".equals(mimeType)) {
            message.setFlag(Flag.X_SMIME_ENCRYPTED, true);
        } else if ("multipart/signed".equals(mimeType)) {
            message.setFlag(Flag.X_SMIME_SIGNED, true);
        }
        if (message.getHeader("X-IBC-VeriCode") != null || message.getHeader("X-IBC-FORGETPWDCode") != null) {
            message.setFlag(Flag.X_IBC_VALIDATE, true);
        }
        if (message.getHeader("X-WoSign-validateEmailCode") != null) {
            message.setFlag(Flag.X_WOSIGN_VALIDATE, true);
        }
    }

    private void reportAccountStatus(Account account, MessageCallback listener) throws MessagingException {
        // These folders don't count toward the account's unread total; every other local folder
        // does.
        List<String> skipped = Arrays.asList(account.getTrashFolderName(), account.getSpamFolderName(),
                account.getDraftsFolderName(), account.getSentFolderName(), account.getOutboxFolderName());
        AccountStats stats = new AccountStats();
        for (LocalFolder folder : account.getLocalStore().getFolders(false)) {
            if (!skipped.contains(folder.getName())) {
                stats.unreadMessageCount += folder.getUnreadMessageCount();
            }
        }
        for (MessageCallback l : getListenersIncluding(listener)) {
            l.accountStatusChanged(account, stats);
        }
    }

    // ---- pending commands ----

    void queuePendingCommand(Account account, SyncCommand command) throws MessagingException {
        // Only stores the command; it runs at the next processPendingCommandsSynchronous.
        account.getLocalStore().addPendingCommand(command);
    }

    private void queuePendingCommand(Account account, String name, String[] arguments) throws MessagingException {
        SyncCommand command = new SyncCommand();
        command.command = name;
        command.arguments = arguments;
        queuePendingCommand(account, command);
    }

    public void processPendingCommands(final Account account) {
        // Queued as a separate job, so the callers that end with this finish their local work and
        // listener calls before any server round trip.
        putBackground("processPendingCommands", null, new Runnable() {
            @Override
            public void run() {
                try {
                    processPendingCommandsSynchronous(account);
                } catch (MessagingException e) {
                    addErrorMessage(account, "Pending commands could not run", e);
                }
            }
        }, account);
    }

    /**
     * Runs the queued commands in order. One that fails for good is dropped; when the server
     * can't be reached or refuses the login, the rest stay queued and the failure is thrown.
     */
    private void processPendingCommandsSynchronous(Account account) throws MessagingException {
        LocalStore store = account.getLocalStore();
        // Commands run in stored order; each is removed only after it succeeds or fails for good.
        // A temporary failure ends the loop by throwing, leaving that command and all after it
        // queued.
        for (SyncCommand command : store.getPendingCommands()) {
            try {
                if (PENDING_COMMAND_SET_FLAG.equals(command.command)) {
                    processPendingSetFlag(account, command.arguments);
                } else if (PENDING_COMMAND_MOVE_OR_COPY.equals(command.command)) {
                    processPendingMoveOrCopy(account, command.arguments);
                } else if (PENDING_COMMAND_APPEND.equals(command.command)) {
                    processPendingAppend(account, command.arguments);
                } else if (PENDING_COMMAND_EMPTY_TRASH.equals(command.command)) {
                    processPendingEmptyTrash(account);
                } else {
                    // An unknown command is logged and then removed like a finished one.
                    Logger.w(TAG, "Unknown pending command " + command.command);
                }
                store.removePendingCommand(command);
            } catch (MessagingException e) {
                if (isTemporary(e)) {
                    throw e;
                }
                addErrorMessage(account, "Pending command " + command.command + " failed", e);
                store.removePendingCommand(command);
            }
        }
    }

    /**
     * Example: five arguments and from 3 give two handles, for the uids at indexes 3 and 4; the
     * server is not asked here.
     */
    private MailMessage[] remoteMessages(RemoteFolder folder, String[] uids, int from) {
        MailMessage[] messages = new MailMessage[uids.length - from];
        for (int i = from; i < uids.length; i++) {
            messages[i - from] = folder.getMessage(uids[i]);
        }
        return messages;
    }

    private void processPendingSetFlag(Account account, String[] arguments) throws MessagingException {
        RemoteFolder folder = remoteFolder(account, arguments[0]);
        // Arguments: folder, Flag name, "true" or "false", then uids.
        Flag flag = Flag.valueOf(arguments[1]);
        boolean value = Boolean.parseBoolean(arguments[2]);
        try {
            folder.open(Conversation.OPEN_MODE_RW);
            folder.setFlags(remoteMessages(folder, arguments, 3), new Flag[] { flag }, value);
            // Setting DELETED is followed by expunge, so the messages leave the server at once.
            if (flag == Flag.DELETED && value) {
                folder.expunge();
            }
        } finally {
            // Closed even when the server call fails.
            folder.close();
        }
    }

    private void processPendingMoveOrCopy(Account account, String[] arguments) throws MessagingException {
        String srcFolder = arguments[0];
        String destFolder = arguments[1];
        boolean isCopy = Boolean.parseBoolean(arguments[2]);
        RemoteFolder source = remoteFolder(account, srcFolder);
        RemoteFolder dest = remoteFolder(account, destFolder);
        // A missing destination is created on the server first.
        if (!dest.exists()) {
            dest.create(FolderType.HOLDS_MESSAGES);
        }
        Map<String, String> uids;
        try {
            source.open(Conversation.OPEN_MODE_RW);
            MailMessage[] messages = remoteMessages(source, arguments, 3);
            // Both calls return a map from old uid to the uid the server gave; a move also
            // expunges the source.
            uids = isCopy ? source.getUidsFromMessagesWithFolder(messages, dest)
                    : source.getUidsFromMessagesInFolder(messages, dest);
            if (!isCopy) {
                source.expunge();
            }
        } finally {
            source.close();
        }
        // The local copies take the uids the server gave them; without those the folder is synced.
        LocalFolder localDest = account.getLocalStore().getFolder(destFolder);
        // The local copies were moved into the destination before the command was queued, so they
        // are looked up there by their old uids.
        boolean unknown = false;
        for (int i = 3; i < arguments.length; i++) {
            LocalMessage message = localDest.getMessage(arguments[i]);
            if (message == null) {
                continue;
            }
            if (uids.get(arguments[i]) == null) {
                unknown = true;
            } else {
                changeUid(account, localDest, message, uids.get(arguments[i]));
            }
        }
        // When any copy got no new uid, the destination is synced instead, so the server's copies
        // come down.
        if (unknown) {
            putBackground("synchronizeFolder", null, new FolderSyncTask(this, account, destFolder), account);
        }
    }

    /** Uploads a local message (a sent copy or a draft); a server copy it replaces is removed. */
    private void processPendingAppend(Account account, String[] arguments) throws MessagingException {
        // A message deleted locally since the command was queued is not uploaded.
        LocalFolder localFolder = account.getLocalStore().getFolder(arguments[0]);
        LocalMessage message = localFolder.getMessage(arguments[1]);
        if (message == null) {
            return;
        }
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        // The body is loaded before the upload so the whole message goes.
        localFolder.fetch(new MailMessage[] { message }, fp, null);
        RemoteFolder folder = remoteFolder(account, arguments[0]);
        if (!folder.exists()) {
            folder.create(FolderType.HOLDS_MESSAGES);
        }
        String newUid = folder.getUidsFromMessages(new MailMessage[] { message }).get(message.getUid());
        // A message that already has a server uid is a changed copy: its old server copy is
        // deleted and expunged after the new one is uploaded.
        if (!message.getUid().startsWith(LOCAL_UID_PREFIX)) {
            try {
                folder.open(Conversation.OPEN_MODE_RW);
                folder.setFlags(new MailMessage[] { folder.getMessage(message.getUid()) },
                        new Flag[] { Flag.DELETED }, true);
                folder.expunge();
            } finally {
                folder.close();
            }
        }
        // The local copy takes the server's uid; without one it is deleted and a folder sync
        // brings the server copy down.
        if (newUid != null) {
            changeUid(account, localFolder, message, newUid);
        } else {
            message.delete(null);
            putBackground("synchronizeFolder", null, new FolderSyncTask(this, account, arguments[0]), account);
        }
    }

    private void processPendingEmptyTrash(Account account) throws MessagingException {
        RemoteFolder folder = remoteFolder(account, account.getTrashFolderName());
        // Nothing to empty when the server has no trash folder.
        if (!folder.exists()) {
            return;
        }
        try {
            folder.open(Conversation.OPEN_MODE_RW);
            // Marks every message of the server trash deleted, then expunges.
            folder.setFlags(new Flag[] { Flag.DELETED }, true);
            folder.expunge();
        } finally {
            folder.close();
        }
    }

    /** Stores the message (body loaded) under the new uid; the row of the old uid is removed. */
    private void changeUid(Account account, LocalFolder folder, LocalMessage message, String newUid)
            throws MessagingException {
        // Order matters: the body is loaded and the old row read before setUid renames the
        // message; then it is appended as a new row and the old row deleted. Only registered
        // listeners hear the new uid.
        String oldUid = message.getUid();
        if (oldUid.equals(newUid)) {
            return;
        }
        // Loaded first so the new row carries the full content.
        if (message.getBody() == null) {
            FetchProfile fp = new FetchProfile();
            fp.add(FetchItem.BODY);
            folder.fetch(new MailMessage[] { message }, fp, null);
        }
        LocalMessage old = folder.getMessage(oldUid);
        message.setUid(newUid);
        folder.appendMessages(new MailMessage[] { message });
        if (old != null) {
            old.delete(null);
        }
        for (MessageCallback l : getListeners()) {
            l.messageUidChanged(account, folder.getName(), oldUid, newUid);
        }
    }

    // ---- flags ----

    /** Sets the flag on the stored messages of these ids, then on the server. */
    public void setFlag(final Account account, final List<Long> messageIds, final Flag flag, final boolean newState) {
        // Queued under the account; the ids are local message ids.
        putBackground("setFlag", null, new Runnable() {
            @Override
            public void run() {
                setFlagByIds(account, "m.id", messageIds, flag, newState);
            }
        }, account);
    }

    /** Sets the flag on every message of the threads with these root ids. */
    public void setFlagForThreads(final Account account, final List<Long> threadRootIds, final Flag flag,
            final boolean newState) {
        // The ids match the thread_root column, so every stored message of each thread changes, in
        // any folder.
        putBackground("setFlagForThreads", null, new Runnable() {
            @Override
            public void run() {
                setFlagByIds(account, "m.thread_root", threadRootIds, flag, newState);
            }
        }, account);
    }

    /**
     * Messages are matched to stored ones by uid in folderName; unstored ones are skipped.
     */
    public void setFlag(final Account account, final String folderName, final MailMessage[] messages,
            final Flag flag, final boolean newState) {
        putBackground("setFlag", null, new Runnable() {
            @Override
            public void run() {
                try {
                    LocalFolder folder = account.getLocalStore().getFolder(folderName);
                    List<LocalMessage> stored = new ArrayList<LocalMessage>();
                    for (MailMessage message : messages) {
                        LocalMessage local = folder.getMessage(message.getUid());
                        if (local != null) {
                            stored.add(local);
                        }
                    }
                    setFlagSynchronous(account, stored, flag, newState);
                } catch (MessagingException e) {
                    addErrorMessage(account, "Setting " + flag + " failed", e);
                }
            }
        }, account);
    }

    private void setFlagByIds(Account account, String column, List<Long> ids, Flag flag, boolean newState) {
        try {
            LocalStore store = account.getLocalStore();
            List<LocalMessage> messages = new ArrayList<LocalMessage>();
            for (Long id : ids) {
                // One query per id; the column name is pasted into the SQL, so only the two fixed
                // names are passed.
                messages.addAll(messagesWhere(store, column + " = ?", Long.toString(id)));
            }
            setFlagSynchronous(account, messages, flag, newState);
        } catch (MessagingException e) {
            addErrorMessage(account, "Setting " + flag + " failed", e);
        }
    }

    private void setFlagSynchronous(Account account, List<LocalMessage> messages, Flag flag, boolean newState)
            throws MessagingException {
        // Grouped by folder so each folder gets one pending command.
        for (Map.Entry<String, List<LocalMessage>> folder : byFolder(messages).entrySet()) {
            for (LocalMessage message : folder.getValue()) {
                // The local flag is set first, so the store changes before the server hears.
                message.setFlag(flag, newState);
            }
            String[] uids = uidsOf(folder.getValue(), true);
            // A server command is queued only for server uids, for flags not named X_, outside
            // local-only folders, and on IMAP or EAS, so POP3 flags stay local. Example: SEEN on
            // Inbox uids "4", "local:1" and "9" over IMAP queues {"Inbox", "SEEN", "true", "4",
            // "9"}.
            if (uids.length > 0 && !flag.name().startsWith("X_") && !isLocalOnly(account, folder.getKey())
                    && ("IMAP".equals(storeType(account)) || "EAS".equals(storeType(account)))) {
                queuePendingCommand(account, PENDING_COMMAND_SET_FLAG, commandArguments(
                        new String[] { folder.getKey(), flag.name(), Boolean.toString(newState) }, uids));
            }
            // A fresh unread count per folder goes to registered listeners only.
            int unread = account.getLocalStore().getFolder(folder.getKey()).getUnreadMessageCount();
            for (MessageCallback l : getListeners()) {
                l.folderStatusChanged(account, folder.getKey(), unread);
            }
        }
        // One processing job for all folders.
        processPendingCommands(account);
    }

    // ---- move, copy, delete ----

    public void moveMessages(final Account account, final String srcFolder, final List<MailMessage> messages,
            final String destFolder, final MessageCallback listener) {
        // Runs on the caller's thread, so the messages leave the new-mail count before the move
        // job runs.
        suppressMessages(account, messages);
        putBackground("moveMessages", listener, new Runnable() {
            @Override
            public void run() {
                moveOrCopyMessageSynchronous(account, srcFolder, messages, destFolder, false, listener);
            }
        }, account);
    }

    public void moveMessagesInThread(final Account account, final String srcFolder, final List<MailMessage> messages,
            final String destFolder) {
        // Only the passed messages are taken out of the notification; the other thread members are
        // collected later, on the worker.
        suppressMessages(account, messages);
        putBackground("moveMessagesInThread", null, new Runnable() {
            @Override
            public void run() {
                try {
                    moveOrCopyMessageSynchronous(account, srcFolder, collectMessages(account, messages), destFolder,
                            false, null);
                } catch (MessagingException e) {
                    addErrorMessage(account, "Exception while moving messages", e);
                }
            }
        }, account);
    }

    public void copyMessagesInThread(Account account, String srcFolder, List<MailMessage> messages, String destFolder) {
        // Unlike the moves, nothing is taken out of the new-mail notification.
        putBackground("copyMessagesInThread", null, new CopyMessagesTask(this, account, messages, srcFolder, destFolder),
                account);
    }

    /** Copies the stored messages into dest; when moving, the originals are removed. */
    private LocalMessage[] moveLocally(LocalFolder source, LocalFolder dest, String[] uids, boolean isCopy)
            throws MessagingException {
        // The destination is created first and bodies are loaded before the append, so the copies
        // carry full content; a move then deletes the source rows.
        dest.create(FolderType.HOLDS_MESSAGES);
        LocalMessage[] messages = source.getMessages(uids, null);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        source.fetch(messages, fp, null);
        dest.appendMessages(messages);
        if (!isCopy) {
            for (LocalMessage message : messages) {
                message.delete(null);
            }
        }
        return messages;
    }

    void moveOrCopyMessageSynchronous(Account account, String srcFolder, List<MailMessage> messages, String destFolder,
            boolean isCopy, MessageCallback listener) {
        try {
            LocalStore store = account.getLocalStore();
            LocalFolder dest = store.getFolder(destFolder);
            LocalFolder source = store.getFolder(srcFolder);
            // Every message moves locally, including ones not on the server yet.
            moveLocally(source, dest, uidsOf(messages, false), isCopy);
            String[] uids = uidsOf(messages, true);
            // Only IMAP repeats the move on the server, and only between folders that aren't
            // local-only; on other stores the move stays local.
            if (uids.length > 0 && "IMAP".equals(storeType(account)) && !isLocalOnly(account, srcFolder)
                    && !isLocalOnly(account, destFolder)) {
                queuePendingCommand(account, PENDING_COMMAND_MOVE_OR_COPY,
                        commandArguments(new String[] { srcFolder, destFolder, Boolean.toString(isCopy) }, uids));
            }
            int srcUnread = source.getUnreadMessageCount();
            int destUnread = dest.getUnreadMessageCount();
            for (MessageCallback l : getListenersIncluding(listener)) {
                if (!isCopy) {
                    l.moveMessageFinished(account, srcFolder, destFolder);
                }
                l.folderStatusChanged(account, srcFolder, srcUnread);
                l.folderStatusChanged(account, destFolder, destUnread);
            }
            // Queued after the listeners have heard the local result.
            processPendingCommands(account);
        } catch (MessagingException e) {
            // On failure every message is reported failed; local steps already done are not
            // undone.
            for (MessageCallback l : getListenersIncluding(listener)) {
                for (MailMessage message : messages) {
                    l.moveMessageFailed(account, srcFolder, message.getUid(), e.getMessage());
                }
            }
            addErrorMessage(account, "Exception while moving messages", e);
        }
    }

    public void deleteMessages(List<MailMessage> messages, MessageCallback listener) {
        // Groups by account and folder and hands each group to a DeleteMessagesListener.
        actOnMessages(messages, new DeleteMessagesListener(this, messages, listener));
    }

    public void deleteThreads(List<MailMessage> messages) {
        actOnMessages(messages, new DeleteThreadsListener(this, messages));
    }

    public void deleteThreadsSynchronous(Account account, String folderName, List messages) {
        try {
            // Each message is widened to its thread in the same folder before deleting.
            List<MailMessage> members = collectMessages(account, messages);
            deleteMessagesSynchronous(account, folderName, members.toArray(EMPTY_MESSAGE_ARRAY), null);
        } catch (MessagingException e) {
            addErrorMessage(account, "Something went wrong while deleting threads", e);
        }
    }

    /**
     * Moves the messages to the trash; in the trash (or without one) they are deleted for good. The
     * server follows: IMAP always, POP3 when the account deletes mail on the server.
     */
    void deleteMessagesSynchronous(Account account, String folder, MailMessage[] messages, MessageCallback listener) {
        try {
            LocalStore store = account.getLocalStore();
            LocalFolder localFolder = store.getFolder(folder);
            String trash = account.getTrashFolderName();
            List<MailMessage> list = Arrays.asList(messages);
            String[] uids = uidsOf(list, true);
            boolean imap = "IMAP".equals(storeType(account));
            // Deleting inside the trash, or with no trash name set, removes for good; elsewhere
            // the messages move to the trash locally.
            boolean forGood = folder.equals(trash) || trash == null || trash.length() == 0;
            if (forGood) {
                for (LocalMessage message : localFolder.getMessages(uidsOf(list, false), null)) {
                    message.delete(null);
                }
            } else {
                moveLocally(localFolder, store.getFolder(trash), uidsOf(list, false), false);
            }
            // The server is not told for the outbox or when no message has a server uid.
            if (uids.length > 0 && !folder.equals(account.getOutboxFolderName())) {
                // Example: IMAP from Inbox with trash "Trash" queues the move {"Inbox", "Trash",
                // "false", uids}. IMAP inside the trash, any EAS delete, and an inbox delete under
                // delete policy 2 queue DELETED true in the original folder; any other case, such
                // as POP3 outside those, stays local.
                if (imap && !forGood) {
                    queuePendingCommand(account, PENDING_COMMAND_MOVE_OR_COPY,
                            commandArguments(new String[] { folder, trash, "false" }, uids));
                } else if (imap || "EAS".equals(storeType(account))
                        || (folder.equals(account.getInboxFolderName()) && account.getDeletePolicy() == 2)) {
                    queuePendingCommand(account, PENDING_COMMAND_SET_FLAG,
                            commandArguments(new String[] { folder, Flag.DELETED.name(), "true" }, uids));
                }
            }
            // Unread count of the source folder only.
            int unread = localFolder.getUnreadMessageCount();
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.folderStatusChanged(account, folder, unread);
            }
            processPendingCommands(account);
        } catch (MessagingException e) {
            addErrorMessage(account, "Error deleting messages", e);
        }
    }

    public void emptyTrash(Account account, MessageCallback listener) {
        // Queued under the account; EmptyTrashTask does the work.
        putBackground("emptyTrash", listener, new EmptyTrashTask(this, account), account);
    }

    // ---- viewing ----

    /**
     * Loads the stored message with its body for the message view (from the server when it is not
     * stored) and marks it read. An S/MIME encrypted message is decrypted when asked for (the
     * reader asks under S/MIME), or when it was decrypted before; signed mail is verified.
     */
    public void loadMessageForView(final Account account, final String folder, final String uid,
            final MessageCallback listener, final boolean decrypt) {
        putBackground("loadMessageForView", listener, new Runnable() {
            @Override
            public void run() {
                for (MessageCallback l : getListenersIncluding(listener)) {
                    l.loadMessageForViewStarted(account, folder, uid);
                }
                try {
                    LocalFolder localFolder = account.getLocalStore().getFolder(folder);
                    // A message not stored yet is downloaded whole first.
                    LocalMessage message = localFolder.getMessage(uid);
                    if (message == null) {
                        message = downloadFullMessageSynchronous(account, folder, uid, null);
                    }
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchItem.ENVELOPE);
                    fp.add(FetchItem.BODY);
                    // Envelope and body are loaded from the local store before any listener sees
                    // the message.
                    localFolder.fetch(new MailMessage[] { message }, fp, null);
                    // Marking read goes through setFlagSynchronous, which may queue a server
                    // command and then queues processing.
                    if (!message.isSet(Flag.SEEN)) {
                        setFlagSynchronous(account, Collections.singletonList(message), Flag.SEEN, true);
                    }
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadMessageForViewBodyAvailable(account, folder, uid, message);
                    }
                    // An encrypted message is decrypted when asked, or again when an earlier
                    // decryption succeeded.
                    if (message.isSet(Flag.X_SMIME_ENCRYPTED)
                            && (decrypt || message.isSet(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS))) {
                        decryptMessage(account, folder, message, listener);
                    }
                    // Runs after decryption, which may have exposed signed content.
                    verifyMessage(message);
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadMessageForViewFinished(account, folder, uid, message);
                    }
                } catch (MessagingException e) {
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadMessageForViewFailed(account, folder, uid, e);
                    }
                    addErrorMessage(account, "Error loading message for view", e);
                }
            }
        }, account);
    }

    /** Decrypts the message body in memory with the account's key; the outcome is kept as a flag. */
    private void decryptMessage(Account account, String folder, LocalMessage message, MessageCallback listener)
            throws MessagingException {
        // The message is registered under account uuid plus uid while it is decrypted, and removed
        // in finally whatever the outcome.
        String key = account.getUuid() + message.getUid();
        Secmail.decryptingMessages.put(key, message);
        InputStream in = null;
        try {
            in = message.openContentStream();
            // Thrown inside the try, so it lands in the catch below and ends as the failure flags
            // and decryptMessageFailed rather than reaching the caller.
            if (in == null) {
                throw new MessagingException("The encrypted content is not downloaded");
            }
            // Decrypted for the account's email address; body and content type are replaced on
            // this message object.
            MimeMessage plain = SmimeDecryptor.decrypt(in, account.getEmail());
            message.setBody(plain.getBody());
            message.setHeader("Content-Type", plain.getContentType());
            // Each outcome sets the success and failure flags as a pair, so only one of them is
            // on.
            message.setFlag(Flag.X_SMIME_ENCRYPTED_CHECK_FAIL, false);
            message.setFlag(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS, true);
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.decryptMessageFinished(account, folder, message.getUid());
            }
        } catch (Exception e) {
            message.setFlag(Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS, false);
            message.setFlag(Flag.X_SMIME_ENCRYPTED_CHECK_FAIL, true);
            for (MessageCallback l : getListenersIncluding(listener)) {
                l.decryptMessageFailed(account, folder, message.getUid(), e);
            }
        } finally {
            Secmail.decryptingMessages.remove(key);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.w(TAG, "Closing the encrypted content failed");
                }
            }
        }
    }

    /**
     * Checks the signature of signed mail (also found inside decrypted mail) and puts the signed
     * content in its place; the outcome is kept as a flag. Attachments of content made here are
     * then shown from memory.
     */
    private void verifyMessage(LocalMessage message) throws MessagingException {
        // Tested on the current content type, which decryption may have replaced.
        if (message.isMimeType("multipart/signed")) {
            message.setFlag(Flag.X_SMIME_SIGNED, true);
            try {
                // A failed check throws nothing out of here; it only sets the fail flag.
                SmimeUtils.verifyAndRestore(context, message, context.getCacheDir());
                message.setFlag(Flag.X_SMIME_SIGNED_CHECK_FAIL, false);
                message.setFlag(Flag.X_SMIME_SIGNED_CHECK_SUCCESS, true);
            } catch (Exception e) {
                message.setFlag(Flag.X_SMIME_SIGNED_CHECK_SUCCESS, false);
                message.setFlag(Flag.X_SMIME_SIGNED_CHECK_FAIL, true);
            }
        }
        // Called for every message, signed or not.
        message.keepAttachments();
    }

    /**
     * Downloads the whole message from the server into the local store, e.g. one whose header
     * only was synced; listener hears the progress and may stop it.
     */
    public void downloadFullMessage(final Account account, final String folder, final String uid,
            final MessageCallback listener) {
        // Unlike loadMessageForView this always downloads, decrypts any encrypted message without
        // being asked, and doesn't mark the message read.
        putBackground("downloadFullMessage", listener, new Runnable() {
            @Override
            public void run() {
                for (MessageCallback l : getListenersIncluding(listener)) {
                    l.loadMessageForViewStarted(account, folder, uid);
                }
                try {
                    LocalMessage message = downloadFullMessageSynchronous(account, folder, uid, listener);
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadMessageForViewBodyAvailable(account, folder, uid, message);
                    }
                    if (message.isSet(Flag.X_SMIME_ENCRYPTED)) {
                        decryptMessage(account, folder, message, listener);
                    }
                    verifyMessage(message);
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadMessageForViewFinished(account, folder, uid, message);
                    }
                } catch (MessagingException e) {
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadMessageForViewFailed(account, folder, uid, e);
                    }
                    addErrorMessage(account, "Error downloading the message", e);
                }
            }
        }, account);
    }

    /** Fetches the whole message and stores it, keeping its local flags; returns the stored copy with its body. */
    private LocalMessage downloadFullMessageSynchronous(Account account, String folder, String uid,
            MessageCallback progress) throws MessagingException {
        // A stop requested before the job runs ends it before any server work; the text is the
        // reason MessageCallback names.
        if (progress != null && progress.isProgressStoped()) {
            throw new MessagingException("DownLoadStoped");
        }
        LocalFolder localFolder = account.getLocalStore().getFolder(folder);
        localFolder.create(FolderType.HOLDS_MESSAGES);
        // An earlier stored copy, if any, is read first so its flags can be set again after the
        // append.
        LocalMessage before = localFolder.getMessage(uid);
        RemoteFolder remoteFolder = remoteFolder(account, folder);
        try {
            remoteFolder.open(Conversation.OPEN_MODE_RW);
            MailMessage remote = remoteFolder.getMessage(uid);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchItem.FLAGS);
            fp.add(FetchItem.ENVELOPE);
            fp.add(FetchItem.BODY);
            remoteFolder.fetch(new MailMessage[] { remote }, fp, null);
            // No body after the fetch means the server doesn't have the uid.
            if (remote.getBody() == null) {
                throw new MessagingException("Message " + uid + " is not on the server");
            }
            if (progress != null) {
                // Progress is reported once, with the whole size; a stop at this point leaves the
                // local store unchanged.
                progress.reportProgress(remote.getSize());
                if (progress.isProgressStoped()) {
                    throw new MessagingException("DownLoadStoped");
                }
            }
            localFolder.appendMessages(new MailMessage[] { remote });
        } finally {
            // Closed even when the fetch or append fails.
            remoteFolder.close();
        }
        LocalMessage message = localFolder.getMessage(uid);
        if (before != null) {
            // Only flags the old copy had are set again; nothing is cleared.
            for (Flag flag : before.getFlags()) {
                message.setFlag(flag, true);
            }
        }
        // Marked fully downloaded, and content flags are worked out from the new content.
        message.setFlag(Flag.X_DOWNLOADED_PARTIAL, false);
        message.setFlag(Flag.X_DOWNLOADED_FULL, true);
        setContentFlags(message);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchItem.BODY);
        localFolder.fetch(new MailMessage[] { message }, fp, null);
        if (progress != null) {
            // -1 tells the listener the download is complete.
            progress.reportProgress(-1);
        }
        return message;
    }

    public void loadAttachment(Account account, MailMessage message, AttachmentPart part, Object tag,
            MessageCallback listener, String fileName) {
        // No separate progress listener and no reference, so folder and uid come from the message.
        loadAttachmentWithProgress(account, message, part, tag, listener, null, fileName, null);
    }

    /**
     * Makes the attachment's content available: a part without local content is filled in from
     * the message downloaded again from the server. progress hears the bytes and may stop it.
     */
    public void loadAttachmentWithProgress(final Account account, final MailMessage message, final AttachmentPart part,
            final Object tag, final MessageCallback listener, final MessageCallback progress, final String fileName,
            final MessageReference reference) {
        putBackground("loadAttachment", listener, new Runnable() {
            @Override
            public void run() {
                // Progress goes to the dedicated listener when there is one, else to the main one.
                MessageCallback reporter = progress != null ? progress : listener;
                // A part with no body needs the whole message downloaded again.
                boolean requiresDownload = part.getBody() == null;
                for (MessageCallback l : getListenersIncluding(listener)) {
                    l.loadAttachmentStarted(account, message, part, tag, requiresDownload);
                }
                try {
                    if (requiresDownload) {
                        String folder = reference != null ? reference.folderName : message.getFolder().getName();
                        String uid = reference != null ? reference.uid : message.getUid();
                        LocalMessage full = downloadFullMessageSynchronous(account, folder, uid, reporter);
                        // The part is found by its position among attachments, and the part at
                        // that position in the new copy gives the body. Example: attachments a, b,
                        // c depth first and part b give index 1, so the new copy's second
                        // attachment is used.
                        int index = attachmentIndex(message, part, new int[1]);
                        AttachmentPart downloaded = attachmentAt(full, index, new int[1]);
                        if (downloaded == null || downloaded.getBody() == null) {
                            throw new MessagingException("Attachment " + fileName + " is not in the message");
                        }
                        part.setBody(downloaded.getBody());
                    } else if (reporter != null) {
                        // Already local: completion is reported at once.
                        reporter.reportProgress(-1);
                    }
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        l.loadAttachmentFinished(account, message, part, tag);
                    }
                } catch (MessagingException e) {
                    for (MessageCallback l : getListenersIncluding(listener)) {
                        // The failure reason is the exception's message, "DownLoadStoped" when the
                        // listener stopped the download.
                        l.loadAttachmentFailed(account, message, part, tag, e.getMessage());
                    }
                    addErrorMessage(account, "Error loading attachment " + fileName, e);
                }
            }
        }, account);
    }

    /** The position of the part among the message's attachments (depth first), -1 if not there. */
    private static int attachmentIndex(MailPart from, AttachmentPart part, int[] seen) {
        // seen is a one-element counter shared through the recursion, counting only the
        // AttachmentPart leaves passed so far.
        if (from.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) from.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                int index = attachmentIndex(multipart.getBodyPart(i), part, seen);
                if (index != -1) {
                    return index;
                }
            }
        } else if (from instanceof AttachmentPart) {
            // Matches the same object or the same attachment id.
            if (from == part || ((AttachmentPart) from).getAttachmentId() == part.getAttachmentId()) {
                return seen[0];
            }
            seen[0]++;
        }
        return -1;
    }

    /**
     * Same depth-first order as attachmentIndex, so an index from one message picks the matching
     * part of a copy with the same structure; null when the index is past the last attachment.
     */
    private static AttachmentPart attachmentAt(MailPart from, int index, int[] seen) {
        if (from.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) from.getBody();
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                AttachmentPart found = attachmentAt(multipart.getBodyPart(i), index, seen);
                if (found != null) {
                    return found;
                }
            }
        } else if (from instanceof AttachmentPart) {
            if (seen[0] == index) {
                return (AttachmentPart) from;
            }
            seen[0]++;
        }
        return null;
    }

    // ---- sending and drafts ----

    /** Puts the message into the outbox and sends what the outbox holds. */
    public void sendMessage(final Account account, final MailMessage message, final MessageCallback listener) {
        putBackground("sendMessage", listener, new Runnable() {
            @Override
            public void run() {
                try {
                    LocalFolder outbox = account.getLocalStore().getFolder(account.getOutboxFolderName());
                    outbox.create(FolderType.HOLDS_MESSAGES);
                    // Marked read before it is stored, so the outbox and Sent copies count as
                    // read.
                    message.setFlag(Flag.SEEN, true);
                    outbox.appendMessages(new MailMessage[] { message });
                } catch (MessagingException e) {
                    addErrorMessage(account, "Unable to queue the message for sending", e);
                    // Not queued, so nothing is sent.
                    return;
                }
                // Sends the whole outbox, not just this message, in the same job.
                sendPendingMessagesSynchronous(account, listener);
            }
        }, account);
    }

    public void sendPendingMessages(final Account account, final MessageCallback listener) {
        putBackground("sendPendingMessages", listener, new Runnable() {
            @Override
            public void run() {
                sendPendingMessagesSynchronous(account, listener);
            }
        }, account);
    }

    /**
     * Sends the outbox over SMTP. A sent message moves to the Sent folder (uploaded to the server's
     * one on IMAP); one that fails stays in the outbox for the next try.
     */
    private void sendPendingMessagesSynchronous(Account account, MessageCallback listener) {
        try {
            LocalStore store = account.getLocalStore();
            LocalFolder outbox = store.getFolder(account.getOutboxFolderName());
            outbox.create(FolderType.HOLDS_MESSAGES);
            // Every outbox message is loaded with envelope and body, then one transport sends them
            // all.
            LocalMessage[] messages = outbox.getMessages(null);
            if (messages.length > 0) {
                FetchProfile fp = new FetchProfile();
                fp.add(FetchItem.ENVELOPE);
                fp.add(FetchItem.BODY);
                outbox.fetch(messages, fp, null);
                Transport transport = Transport.getInstance(account);
                for (LocalMessage message : messages) {
                    // A failure throws out of the loop: messages already sent have moved on, and
                    // this one and later ones stay in the outbox.
                    transport.sendMessage(message);
                    if (account.hasSentFolder()) {
                        LocalFolder sent = store.getFolder(account.getSentFolderName());
                        // Moved to Sent locally, and on IMAP an upload into the server's Sent
                        // folder is queued; without a Sent folder the copy is deleted.
                        moveLocally(outbox, sent, new String[] { message.getUid() }, false);
                        if ("IMAP".equals(storeType(account))) {
                            queuePendingCommand(account, PENDING_COMMAND_APPEND,
                                    new String[] { account.getSentFolderName(), message.getUid() });
                        }
                    } else {
                        message.delete(null);
                    }
                }
                // Queued only when the outbox held messages and all sends succeeded; otherwise the
                // queued uploads wait for the next processing.
                processPendingCommands(account);
            }
            for (MessageCallback l : getListenersIncluding(listener)) {
                // Completion is reported for an empty outbox too, but not after a failure.
                l.sendPendingMessagesCompleted(account);
            }
        } catch (MessagingException e) {
            // Only login and certificate failures raise the outgoing notification.
            if (e instanceof AuthException || e instanceof CertificateException2) {
                showServerFailedNotification(account, ServerType.OUTGOING, rootMessage(e));
            }
            addErrorMessage(account, "Unable to send pending messages", e);
        }
    }

    /**
     * Stores the message as a draft (replacing the draft of that id, if any) and uploads it on
     * IMAP. Returns the stored draft, or null when it could not be stored.
     */
    public MailMessage saveDraft(final Account account, MailMessage message, long existingDraftId) {
        // Runs on the caller's thread, not queued.
        try {
            LocalStore store = account.getLocalStore();
            LocalFolder drafts = store.getFolder(account.getDraftsFolderName());
            drafts.create(FolderType.HOLDS_MESSAGES);
            // A message without a uid takes the uid of the stored draft with that id, so appending
            // it replaces that draft.
            if (message.getUid() == null && existingDraftId != -1) {
                List<LocalMessage> old = messagesWhere(store, "m.id = ? AND f.name = ?",
                        Long.toString(existingDraftId), account.getDraftsFolderName());
                if (!old.isEmpty()) {
                    message.setUid(old.get(0).getUid());
                }
            }
            // Drafts are stored as read.
            message.setFlag(Flag.SEEN, true);
            drafts.appendMessages(new MailMessage[] { message });
            LocalMessage stored = drafts.getMessage(message.getUid());
            // Only IMAP uploads drafts; the upload may later store the draft under a server uid,
            // so the returned copy carries the uid it has now.
            if ("IMAP".equals(storeType(account))) {
                queuePendingCommand(account, PENDING_COMMAND_APPEND,
                        new String[] { account.getDraftsFolderName(), message.getUid() });
                processPendingCommands(account);
            }
            return stored;
        } catch (MessagingException e) {
            addErrorMessage(account, "Unable to save the draft", e);
            return null;
        }
    }

    /** The local id of a stored message, -1 for none. */
    public long getMessageId(MailMessage message) {
        return message == null ? -1 : message.getId();
    }

    public void deleteDraft(Account account, long id) {
        try {
            List<LocalMessage> drafts = messagesWhere(account.getLocalStore(), "m.id = ? AND f.name = ?",
                    Long.toString(id), account.getDraftsFolderName());
            // Nothing happens when no draft has that id.
            if (!drafts.isEmpty()) {
                deleteMessages(new ArrayList<MailMessage>(drafts), null);
            }
        } catch (MessagingException e) {
            addErrorMessage(account, "Unable to delete the draft", e);
        }
    }

    /** Adds the recipients that are not there yet to the app's contacts and the picker's frequent page. */
    public void markContactsContacted(MailMessage message, Account account) throws MessagingException {
        Set<EmailAddress> addresses = new LinkedHashSet<EmailAddress>();
        // TO, CC and BCC are merged into a set, so a repeated address is handled once.
        for (RecipientType type : new RecipientType[] { RecipientType.TO, RecipientType.CC, RecipientType.BCC }) {
            EmailAddress[] recipients = message.getRecipients(type);
            if (recipients != null) {
                addresses.addAll(Arrays.asList(recipients));
            }
        }
        for (EmailAddress address : addresses) {
            Cursor cursor = context.getContentResolver().query(CONTACTS_URI, new String[] { "_id" }, "email = ?",
                    new String[] { address.getAddress() }, null);
            boolean known;
            try {
                // A null cursor counts as unknown.
                known = cursor != null && cursor.getCount() > 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (!known) {
                ContentValues values = new ContentValues();
                values.put("email", address.getAddress());
                // Without a personal name, the address itself is used as the name.
                values.put("name", address.getPersonal() != null ? address.getPersonal() : address.getAddress());
                // Before the contacts, as a group table created by this insert is seeded from them.
                values.put("type", "email");
                context.getContentResolver().insert(GroupContactsProvider.CONTENT_URI, values);
                // type is removed so the contacts insert gets only email and name.
                values.remove("type");
                context.getContentResolver().insert(CONTACTS_URI, values);
            }
        }
    }

    // ---- notifications and accounts ----

    private Notification buildNotification(String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 posting needs a channel, so it is registered on each build.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.notification_channel_mail), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // Tapping opens the app's launch activity and removes the notification.
        builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private static String accountTitle(Account account) {
        // The description, or the email when there is none.
        return account.getDescription() != null ? account.getDescription() : account.getEmail();
    }

    /** Counts the new unread messages in the account's notification, unless it is on screen. */
    private void notifyNewMail(Account account, String folder, List<LocalMessage> messages) {
        // Nothing for a disabled global alarm, an account with notifications off, or the account
        // on screen; account numbers are compared as strings.
        if (!Secmail.isMailAlarmEnabled() || !account.isNotifyNewMail()
                || String.valueOf(account.getAccountNumber()).equals(currentAccountNumber)) {
            return;
        }
        synchronized (notifiedMessages) {
            // Keys pile up per account until cleared, so the count covers all unsuppressed new
            // messages since then, and a message added twice counts once. Example: two new in the
            // inbox, then three in an alarm folder, show 5.
            Set<String> keys = notifiedMessages.get(account.getUuid());
            if (keys == null) {
                keys = new LinkedHashSet<String>();
                notifiedMessages.put(account.getUuid(), keys);
            }
            for (LocalMessage message : messages) {
                keys.add(folder + "\n" + message.getUid());
            }
            showNewMailNotification(account, keys.size());
        }
    }

    private void showNewMailNotification(Account account, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per account; a count of 0 cancels it.
        int id = NOTIFICATION_NEW_MAIL + account.getAccountNumber();
        if (count == 0) {
            manager.cancel(id);
        } else {
            Notification notification = buildNotification(accountTitle(account),
                    context.getString(R.string.notification_new_mail, count));
            // Sound and vibration follow the global settings.
            notification.defaults |= (Secmail.isMailAlarmSound() ? Notification.DEFAULT_SOUND : 0)
                    | (Secmail.isMailAlarmVibrate() ? Notification.DEFAULT_VIBRATE : 0);
            manager.notify(id, notification);
        }
    }

    /** Takes the messages (being moved or deleted) out of the account's new-mail notification. */
    void suppressMessages(Account account, List messages) {
        synchronized (notifiedMessages) {
            // No keys means nothing was counted for the account, so there is nothing to take out.
            Set<String> keys = notifiedMessages.get(account.getUuid());
            if (keys == null) {
                return;
            }
            int before = keys.size();
            for (Object item : messages) {
                MailMessage message = (MailMessage) item;
                keys.remove(message.getFolder().getName() + "\n" + message.getUid());
            }
            // Redrawn only when something was removed; at 0 it is cancelled.
            if (keys.size() != before) {
                showNewMailNotification(account, keys.size());
            }
        }
    }

    private void showServerFailedNotification(Account account, ServerType direction, String reason) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int text = direction == ServerType.INCOMING ? R.string.notification_incoming_failed
                : R.string.notification_outgoing_failed;
        // One failure notification per account and direction; a later failure replaces it.
        manager.notify(serverFailedNotificationId(account, direction),
                buildNotification(context.getString(text), accountTitle(account) + ": " + reason));
    }

    private static int serverFailedNotificationId(Account account, ServerType direction) {
        return (direction == ServerType.INCOMING ? NOTIFICATION_INCOMING_FAILED : NOTIFICATION_OUTGOING_FAILED)
                + account.getAccountNumber();
    }

    /** Removes the account's new-mail notification. */
    public void clearNotifications(Context context, Account account) {
        synchronized (notifiedMessages) {
            // The keys are dropped so the next count starts from 0.
            notifiedMessages.remove(account.getUuid());
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_NEW_MAIL + account.getAccountNumber());
    }

    /** The account whose messages are on screen gets no new-mail notification; null for none. */
    public void setCurrentAccountNumber(String accountNumber) {
        // Volatile, as the worker reads it in notifyNewMail.
        currentAccountNumber = accountNumber;
    }

    /** Before a settings check of the server: its failure notification goes. */
    public void prepareCheck(Context context, Account account, ServerType direction) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(serverFailedNotificationId(account, direction));
    }

    /**
     * Logs in to the incoming or outgoing server of the account once.
     *
     * @throws AuthException if the server refuses the user name or password.
     */
    public void checkServerSettings(Context context, Account account, ServerType direction) throws MessagingException {
        // Runs on the caller's thread; the old failure notification is removed first.
        prepareCheck(context, account, direction);
        if (direction == ServerType.INCOMING) {
            account.getRemoteStore().checkSettings();
        } else {
            // Outgoing: opening the transport is the check, and it is closed even when opening
            // fails.
            Transport transport = Transport.getInstance(account);
            try {
                transport.open();
            } finally {
                transport.close();
            }
        }
    }

    /** Removes every notification of an account that is being removed. */
    public void clearAccount(Context context, Account account) {
        clearNotifications(context, account);
        prepareCheck(context, account, ServerType.INCOMING);
        prepareCheck(context, account, ServerType.OUTGOING);
    }

    /** Drops the queued jobs of an account that is being removed. */
    public void releaseAccount(Account account) {
        // The queue's iterator allows removal while jobs are being added; a job already running is
        // not stopped, and jobs queued without an account stay.
        Iterator<Command> commands = queue.iterator();
        while (commands.hasNext()) {
            if (account.getUuid().equals(commands.next().accountUuid)) {
                commands.remove();
            }
        }
    }
}

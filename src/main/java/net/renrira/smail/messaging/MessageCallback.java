package net.renrira.smail.messaging;

import net.renrira.smail.Account;
import net.renrira.smail.AccountStats;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;

/**
 * Hears what the MessagingController does. Every method does nothing here; listeners override
 * the ones they need. The calls come on the controller's background thread.
 */
public class MessageCallback {

    public void accountStatusChanged(Account account, AccountStats stats) {
    }

    /** The account's local folders, after the folder list was loaded or refreshed. */
    public void listFolders(Account account, Conversation[] folders) {
    }

    public void synchronizeMailboxStarted(Account account, String folder) {
    }

    /** A message new to the local store; it is the stored copy, with its header. */
    public void synchronizeMailboxNewMessage(Account account, String folder, MailMessage message) {
    }

    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox,
            int numNewMessages) {
    }

    public void synchronizeMailboxFailed(Account account, String folder, String message) {
    }

    public void folderStatusChanged(Account account, String folderServerId, int unreadMessageCount) {
    }

    public void loadMessageForViewStarted(Account account, String folder, String uid) {
    }

    public void loadMessageForViewBodyAvailable(Account account, String folder, String uid, MailMessage message) {
    }

    public void loadMessageForViewFinished(Account account, String folder, String uid, MailMessage message) {
    }

    public void loadMessageForViewFailed(Account account, String folder, String uid, Throwable t) {
    }

    public void decryptMessageFinished(Account account, String folder, String uid) {
    }

    public void decryptMessageFailed(Account account, String folder, String uid, Throwable t) {
    }

    public void loadAttachmentStarted(Account account, MailMessage message, MailPart part, Object tag,
            boolean requiresDownload) {
    }

    public void loadAttachmentFinished(Account account, MailMessage message, MailPart part, Object tag) {
    }

    /** reason is "DownLoadStoped" when the listener stopped the download. */
    public void loadAttachmentFailed(Account account, MailMessage message, MailPart part, Object tag,
            String reason) {
    }

    /** Bytes downloaded since the last call; -1 when the download is complete. */
    public void reportProgress(long progress) {
    }

    /** Asked during a download; true stops it. */
    public boolean isProgressStoped() {
        return false;
    }

    public void downloadOtherPrivateKey(String toAddresses) {
    }

    /** The server gave a message a new uid (after a move, copy or upload). */
    public void messageUidChanged(Account account, String folder, String uid, String newUid) {
    }

    public void messageDeleted(Account account, String folder, MailMessage message) {
    }

    public void moveMessageFinished(Account account, String srcFolder, String destFolder) {
    }

    public void moveMessageFailed(Account account, String srcFolder, String uid, String errorMsg) {
    }

    public void emptyTrashCompleted(Account account) {
    }

    public void sendPendingMessagesCompleted(Account account) {
    }
}

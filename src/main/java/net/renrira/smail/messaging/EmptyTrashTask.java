/*
 * Empties an account's trash folder on whatever thread runs it. The local trash folder is opened;
 * when the trash is local-only all its messages are cleared, otherwise every message is flagged
 * DELETED. Listeners are then told the trash is empty. For a server-backed trash, a pending
 * empty-trash command is queued and pending commands are processed. Unavailable storage is
 * rethrown as an unchecked exception, other failures are logged and reported, and the folder is
 * closed in the finally block.
 */
package net.renrira.smail.messaging;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.Conversation;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.StorageUnavailableException;
import net.renrira.smail.mail.store.SyncCommand;
import net.renrira.smail.mail.store.WrappedStorageException;

class EmptyTrashTask implements Runnable {
    final MessagingController controller;
    final Account account;

    EmptyTrashTask(MessagingController controller, Account account) {
        this.controller = controller;
        this.account = account;
    }

    @Override
    public void run() {
        LocalFolder localFolder = null;
        try {
            localFolder = account.getLocalStore().getFolder(account.getTrashFolderName());
            localFolder.open(Conversation.OPEN_MODE_RO);
            boolean isTrashLocalOnly = controller.isTrashLocalOnly(account);
            if (isTrashLocalOnly) {
                localFolder.clearAllMessages();
            } else {
                // Locally only the DELETED flag is set here; removal on the server goes through
                // the pending command queued below.
                localFolder.setFlags(new Flag[]{Flag.DELETED}, true);
            }

            // Listeners are notified before the server command is queued, so they hear of
            // completion even if that later step fails.
            for (MessageCallback l : controller.getListeners()) {
                l.emptyTrashCompleted(account);
            }

            if (!isTrashLocalOnly) {
                List args = new ArrayList();
                SyncCommand command = new SyncCommand();
                command.command = MessagingController.PENDING_COMMAND_EMPTY_TRASH;
                // The argument list stays empty, so the command always carries a zero-length
                // argument array.
                command.arguments = (String[])args.toArray(MessagingController.EMPTY_STRING_ARRAY);
                controller.queuePendingCommand(account, command);
                controller.processPendingCommands(account);
            }
        } catch (StorageUnavailableException sue) {
            Logger.w("secmail", "Failed to empty trash because storage is not available - trying again later.");
            // Wrapping lets the failure leave run(), which cannot throw checked exceptions; the
            // finally block still runs first.
            final RuntimeException runtimeException = new WrappedStorageException(sue);
            throw runtimeException;
        } catch (Exception e) {
            Logger.e("secmail", "emptyTrash failed", e);
            controller.addErrorMessage(account, null, e);
        } finally {
            // localFolder is still null if getFolder threw, and closeFolder receives it as is.
            controller.closeFolder(localFolder);
        }
    }
}

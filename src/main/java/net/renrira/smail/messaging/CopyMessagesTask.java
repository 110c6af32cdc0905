/*
 * Copies a list of messages from one named folder of an account to another by handing them to the
 * controller's synchronous move-or-copy routine. Any MessagingException is reported to the
 * controller as an account error instead of escaping run().
 */
package net.renrira.smail.messaging;

import java.util.List;

import net.renrira.smail.Account;
import net.renrira.smail.mail.MessagingException;

class CopyMessagesTask implements Runnable {
    final MessagingController controller;
    final Account account;
    final List messages;
    final String folderName;
    final String destFolder;

    CopyMessagesTask(MessagingController controller, Account account, List messagesThread, String folderName, String destFolder) {
        this.controller = controller;
        this.account = account;
        messages = messagesThread;
        this.folderName = folderName;
        this.destFolder = destFolder;
    }

    @Override
    public void run() {
        try {
            // The raw list is resolved through collectMessages first, and the work runs on
            // whichever thread calls run().
            controller.moveOrCopyMessageSynchronous(account, folderName, controller.collectMessages(account, messages), destFolder, true, null);
        } catch (MessagingException me) {
            controller.addErrorMessage(account, "Exception while copying messages", me);
        }
    }
}

/*
 * Watches mailbox synchronization for the mail that answers a forgotten-password request and hands
 * its content to IbcForgetPwdTaskFragment. A message matches only when its GUID header equals the
 * account's stored forget GUID. On a match the fragment's resetMail, finished and password fields
 * are set, and IbcForgetPwdPollTask polls finished to stop waiting. Messages flagged
 * X_IBC_VALIDATE are read directly; others are first fetched from the local store before their
 * headers are read.
 */
package net.renrira.smail.fragment;

import net.renrira.smail.Account;
import net.renrira.smail.messaging.MessageCallback;
import net.renrira.smail.mail.FetchItem;
import net.renrira.smail.mail.FetchProfile;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;

class ForgetPwdSyncCallback extends MessageCallback {
    final IbcForgetPwdTaskFragment fragment;
    /**
     * Its value is taken as the new password; the GUID header below decides whether the message
     * belongs to this request.
     */
    private static final String PWD_CODE_HEADER = "X-IBC-FORGETPWDCode";
    private static final String GUID_HEADER = "X-IBC-FORGETGUID";

    ForgetPwdSyncCallback(IbcForgetPwdTaskFragment fragment0) {
        this.fragment = fragment0;
    }

    @Override
    public void synchronizeMailboxNewMessage(Account account, String folderName, MailMessage message) {
        super.synchronizeMailboxNewMessage(account, folderName, message);
        // Flagged messages are read from the message object as it arrives, and only the first
        // value of each header is used.
        if(message.isSet(Flag.X_IBC_VALIDATE)){
                try {
                    String newPassword = message.getHeader(PWD_CODE_HEADER)[0];
                    String[] headerGuid = message.getHeader(GUID_HEADER);
                    // The password is read before the GUID check, but the fragment fields change
                    // only on a GUID match. Any exception in this block is printed and the message
                    // is passed over.
                    if(headerGuid != null && headerGuid[0].equals(account.getForgetGuid())) {
                        fragment.resetMail = message;
                        fragment.finished = true;
                        fragment.password = newPassword;
                    }
                } catch (Exception ignored){
                    ignored.printStackTrace();
                }
        } else {
            try{
                // Loads body and envelope for this message from the local folder of the same name
                // before its headers are read. The cast below requires the synchronized message to
                // be a LocalMessage.
                LocalFolder folder = account.getLocalStore().getFolder(message.getFolder().getName());
                FetchProfile fp = new FetchProfile();
                fp.add(FetchItem.BODY);
                fp.add(FetchItem.ENVELOPE);
                folder.fetch(new MailMessage[]{message}, fp, null);
                String newPassword = ((LocalMessage)message).getFirstHeader(PWD_CODE_HEADER);
                String guid = ((LocalMessage)message).getFirstHeader(GUID_HEADER);
                // A message without the GUID header yields null and is ignored, as is one whose
                // GUID differs from the account's.
                if(guid != null && guid.equals(account.getForgetGuid())){
                    fragment.resetMail = message;
                    fragment.finished = true;
                    fragment.password = newPassword;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The remaining overrides only pass through to MessageCallback.
     */
    @Override
    public void synchronizeMailboxStarted(Account account, String folder) {
        super.synchronizeMailboxStarted(account, folder);
    }

    @Override
    public void synchronizeMailboxFinished(Account account, String folder, int totalMessagesInMailbox, int numNewMessages) {
        super.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox, numNewMessages);
    }

    @Override
    public void synchronizeMailboxFailed(Account account, String folder, String message) {
        super.synchronizeMailboxFailed(account, folder, message);
    }
}

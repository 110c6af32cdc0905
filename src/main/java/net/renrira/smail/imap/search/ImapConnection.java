package net.renrira.smail.imap.search;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;
import org.eclipse.angus.mail.imap.protocol.IMAPResponse;

import net.renrira.smail.mail.MessagingException;

/**
 * Sends raw IMAP commands on the connection of an open folder.
 */
class ImapConnection {
    final IMAPFolder folder;

    ImapConnection(IMAPFolder folder) {
        this.folder = folder;
    }

    /**
     * Sends a SEARCH or UID SEARCH command and returns one message per number of the server's
     * "* SEARCH" replies (UIDs for UID SEARCH), in the server's order.
     */
    List<ImapMessage> executeSearch(final String command) throws MessagingException {
        try {
            return (List<ImapMessage>) folder.doCommand(new IMAPFolder.ProtocolCommand() {
                @Override
                public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                    Response[] responses = protocol.command(command, null);
                    List<ImapMessage> messages = new ArrayList<ImapMessage>();
                    for (int i = 0; i < responses.length; i++) {
                        if (responses[i] instanceof IMAPResponse && ((IMAPResponse) responses[i]).keyEquals("SEARCH")) {
                            long number;
                            while ((number = responses[i].readLong()) != -1) {
                                messages.add(new ImapMessage(Long.toString(number)));
                            }
                            responses[i] = null;
                        }
                    }
                    // Hands the other untagged replies (EXISTS, EXPUNGE…) to the folder and
                    // throws for a NO or BAD result.
                    protocol.notifyResponseHandlers(responses);
                    protocol.handleResult(responses[responses.length - 1]);
                    return messages;
                }
            });
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("IMAP command failed: " + command, e);
        }
    }
}

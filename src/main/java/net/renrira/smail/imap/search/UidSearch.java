/*
 * Builds an IMAP UID SEARCH from the stored list joined with commas and runs it on the connection.
 * " NOT DELETED" is appended unless deleted messages are wanted; for example, 5 and 7 give "UID
 * SEARCH 5,7 NOT DELETED". Under IMAP, a bare set like this is read as message sequence numbers.
 */
package net.renrira.smail.imap.search;

import java.io.IOException;
import java.util.List;

import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.MessagingException;

class UidSearch implements SearchCommand {

    final ImapConnection connection;
    final boolean includeDeleted;
    final List uids;

    UidSearch(ImapConnection connection, List uids, boolean includeDeleted) {
        this.connection = connection;
        this.uids = uids;
        this.includeDeleted = includeDeleted;
    }

    @Override
    public List<ImapMessage> search() throws IOException, MessagingException {
        String command = String.format("UID SEARCH %s%s", NetworkHelper.join(this.uids.toArray(), ','),
                this.includeDeleted ? "" : " NOT DELETED");
        return this.connection.executeSearch(command);
    }
}

/*
 * Builds an IMAP UID SEARCH that uses the UID search key on the comma-joined list and runs it on
 * the connection. " NOT DELETED" is appended unless deleted messages are wanted; for example, 5
 * and 7 give "UID SEARCH UID 5,7 NOT DELETED", so the values are matched as UIDs.
 */
package net.renrira.smail.imap.search;

import java.io.IOException;
import java.util.List;

import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.MessagingException;

class UidSearchByUid implements SearchCommand {

    final ImapConnection connection;
    final boolean includeDeleted;
    final List uids;

    UidSearchByUid(ImapConnection connection, List uids, boolean includeDeleted) {
        this.connection = connection;
        this.uids = uids;
        this.includeDeleted = includeDeleted;
    }

    @Override
    public List<ImapMessage> search() throws IOException, MessagingException {
        String command = String.format("UID SEARCH UID %s%s", NetworkHelper.join(this.uids.toArray(), ','),
                this.includeDeleted ? "" : " NOT DELETED");
        return this.connection.executeSearch(command);
    }
}

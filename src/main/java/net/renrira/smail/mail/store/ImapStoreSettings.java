package net.renrira.smail.mail.store;

import java.util.Map;

import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.ConnectionSecurity;

/**
 * IMAP server settings: the common ones plus the folder path prefix, which the store URI
 * carries as its path ("imap://user:pass@host:143/INBOX.").
 */
public class ImapStoreSettings extends AccountInfo {
    public final String pathPrefix;

    public ImapStoreSettings(String host, int port, ConnectionSecurity connectionSecurity,
            String authenticationType, String username, String password, Map<String, String> extra) {
        super("IMAP", host, port, connectionSecurity, authenticationType, username, password, extra);
        pathPrefix = extra == null ? null : extra.get("pathPrefix");
    }
}

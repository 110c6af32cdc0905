/*
 * Holds one account's IMAP or POP3 server settings, builds a Jakarta Mail session from them once,
 * and keeps one lazily opened Store connection that RemoteFolders share through getStore. Folders
 * are RemoteFolder objects made on demand, and getServerName and getFolders translate between app
 * folder names and server names by adding or stripping the IMAP path prefix. Jakarta Mail errors
 * become the app's exceptions through toMessagingException, which RemoteFolder uses as well.
 */
package net.renrira.smail.mail.store;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;

import net.renrira.smail.Account;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.CertificateException2;
import net.renrira.smail.mail.MessagingException;

/**
 * An IMAP or POP3 server store; the protocol work is handed to Jakarta Mail. POP3 has the one
 * folder INBOX.
 */
public class RemoteStore extends AccountInfoReader {
    final Account account;
    final AccountInfo settings;
    /**
     * True only when settings.type is exactly "POP3"; any other type is treated as IMAP.
     */
    final boolean pop3;
    /**
     * Only ImapStoreSettings carry a prefix; otherwise it is null and names are used unchanged.
     */
    private final String pathPrefix;
    /**
     * Built once per store; RemoteFolder also uses it to parse the messages it appends.
     */
    final Session session;
    /**
     * The shared connection, created and replaced only inside getStore.
     */
    private Store store;

    public RemoteStore(Account account, AccountInfo settings) {
        this.account = account;
        this.settings = settings;
        pop3 = "POP3".equals(settings.type);
        pathPrefix = settings instanceof ImapStoreSettings ? ((ImapStoreSettings) settings).pathPrefix : null;
        session = newSession(protocol(), settings);
    }

    private String protocol() {
        return pop3 ? "pop3" : "imap";
    }

    /**
     * A Jakarta Mail session for the protocol ("imap", "pop3", "smtp") with the connection
     * security of the settings; the optional forms trust any certificate.
     */
    public static Session newSession(String protocol, AccountInfo settings) {
        String prefix = "mail." + protocol + ".";
        Properties props = new Properties();
        // Timeouts are in milliseconds: 30 s to connect and 60 s per read.
        props.put(prefix + "connectiontimeout", "30000");
        props.put(prefix + "timeout", "60000");
        switch (settings.connectionSecurity) {
            case SSL_TLS_OPTIONAL:
                props.put(prefix + "ssl.enable", "true");
                // The optional forms set ssl.trust to "*", so certificates of any host are
                // accepted; the required forms instead check the server's name against its
                // certificate.
                props.put(prefix + "ssl.trust", "*");
                break;
            case SSL_TLS_REQUIRED:
                props.put(prefix + "ssl.enable", "true");
                props.put(prefix + "ssl.checkserveridentity", "true");
                break;
            case STARTTLS_OPTIONAL:
                props.put(prefix + "starttls.enable", "true");
                props.put(prefix + "ssl.trust", "*");
                break;
            case STARTTLS_REQUIRED:
                props.put(prefix + "starttls.enable", "true");
                // starttls.required makes the connection fail when the server does not offer
                // STARTTLS.
                props.put(prefix + "starttls.required", "true");
                props.put(prefix + "ssl.checkserveridentity", "true");
                break;
            default:
                break;
        }
        if ("smtp".equals(protocol)) {
            // SMTP authenticates only when a username is set.
            props.put("mail.smtp.auth", Boolean.toString(settings.username != null));
        }
        // Reading a body on a sync leaves \Seen alone: only opening a message marks it read.
        props.put("mail.imap.peek", "true");
        // Session.getInstance makes a new session on each call rather than returning the shared
        // default one.
        return Session.getInstance(props);
    }

    /**
     * The app's exception for a Jakarta Mail one: a refused login is an {@link AuthException},
     * an untrusted server certificate a {@link CertificateException2}.
     */
    public static MessagingException toMessagingException(jakarta.mail.MessagingException e) {
        // Checked before the cause chain, so a refused login is an AuthException even if a
        // certificate error appears among its causes.
        if (e instanceof AuthenticationFailedException) {
            return new AuthException(e.getMessage(), e);
        }
        // The whole cause chain is searched because certificate errors may arrive wrapped inside
        // other exceptions.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException || t instanceof CertPathValidatorException) {
                return new CertificateException2(e.getMessage(), e);
            }
        }
        return new MessagingException(e.getMessage(), e);
    }

    private Store connect() throws jakarta.mail.MessagingException {
        // Each call opens a new connection; only getStore caches one.
        Store newStore = session.getStore(protocol());
        newStore.connect(settings.host, settings.port, settings.username, settings.password);
        return newStore;
    }

    /** The shared connection, opened again when it has dropped. */
    synchronized Store getStore() throws MessagingException {
        try {
            // Reconnects when there is no store yet or the connection has dropped; the method is
            // synchronized, so concurrent callers don't open two connections.
            if (store == null || !store.isConnected()) {
                store = connect();
            }
            return store;
        } catch (jakarta.mail.MessagingException e) {
            throw toMessagingException(e);
        }
    }

    @Override
    public void checkSettings() throws MessagingException {
        try {
            Store checkStore = connect();
            // On POP3, opening INBOX read-only is part of the check; this connection is closed in
            // finally and never replaces the shared one.
            try {
                if (pop3) {
                    Folder inbox = checkStore.getFolder("INBOX");
                    inbox.open(Folder.READ_ONLY);
                    inbox.close(false);
                }
            } finally {
                checkStore.close();
            }
        } catch (jakarta.mail.MessagingException e) {
            throw toMessagingException(e);
        }
    }

    @Override
    public RemoteFolder getFolder(String name) {
        return new RemoteFolder(this, name);
    }

    /** The name of a folder on the server: the path prefix goes before every name but INBOX. */
    String getServerName(String name) {
        // INBOX keeps its name in any letter case; for example, with the prefix "INBOX." the
        // folder "Sent" becomes "INBOX.Sent".
        if (pathPrefix == null || "INBOX".equalsIgnoreCase(name)) {
            return name;
        }
        return pathPrefix + name;
    }

    @Override
    public List<RemoteFolder> getFolders(boolean forceListAll) throws MessagingException {
        List<RemoteFolder> folders = new ArrayList<RemoteFolder>();
        if (pop3) {
            folders.add(getFolder("INBOX"));
            return folders;
        }
        try {
            // list("*") returns every folder at any depth below the default folder.
            for (Folder folder : getStore().getDefaultFolder().list("*")) {
                // Folders that can hold only other folders are left out.
                if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
                String name = folder.getFullName();
                // The prefix is stripped so that getServerName can add it back, for example
                // "INBOX.Sent" becomes "Sent"; names without the prefix pass through unchanged.
                if (pathPrefix != null && name.startsWith(pathPrefix)) {
                    name = name.substring(pathPrefix.length());
                }
                folders.add(getFolder(name));
            }
        } catch (jakarta.mail.MessagingException e) {
            throw toMessagingException(e);
        }
        return folders;
    }
}

package net.renrira.smail.mail;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.mail.store.ExchangeStore;
import net.renrira.smail.mail.store.ImapStoreSettings;
import net.renrira.smail.mail.store.RemoteStore;

/**
 * A mail server store (IMAP, POP3 or Exchange ActiveSync) and the codec of the server URIs the accounts keep, e.g.
 * "imap+ssl+://user:password@imap.example.com:993/prefix", "pop3://user:password@host" or
 * "smtp+tls+://user:password:PLAIN@host:587". The scheme suffix gives the connection security:
 * "+ssl" SSL/TLS, "+tls" STARTTLS, a trailing "+" that the certificate is verified. User name and
 * password are URL-encoded; a third user-info field is the authentication type.
 */
public abstract class AccountInfoReader {
    private static final Map<String, AccountInfoReader> STORES = new HashMap<String, AccountInfoReader>();

    /** A settings check of this store has passed. */
    private boolean verified;

    /**
     * The server store of the account's store URI; one instance per URI.
     */
    public static synchronized AccountInfoReader getRemoteInstance(Account account) throws MessagingException {
        String uri = account.getStoreUri();
        AccountInfoReader store = STORES.get(uri);
        if (store == null) {
            AccountInfo settings = decodeStoreUri(uri);
            if ("EAS".equals(settings.type)) {
                store = new ExchangeStore(account, settings);
            } else if (!"IMAP".equals(settings.type) && !"POP3".equals(settings.type)) {
                throw new MessagingException("Unable to locate an applicable Store for " + settings.type);
            } else {
                store = new RemoteStore(account, settings);
            }
            STORES.put(uri, store);
        }
        return store;
    }

    /**
     * Decodes a server URI; the type follows the scheme ("IMAP", "POP3", "EAS", "SMTP"). An IMAP
     * URI gives {@link ImapStoreSettings}.
     *
     * @throws IllegalArgumentException if the URI is malformed or of an unknown scheme.
     */
    public static AccountInfo decodeStoreUri(String uri) {
        URI serverUri;
        try {
            serverUri = new URI(uri);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid server URI " + uri, e);
        }
        String scheme = serverUri.getScheme() == null ? "" : serverUri.getScheme();
        String type;
        if (scheme.startsWith("imap")) {
            type = "IMAP";
        } else if (scheme.startsWith("pop3")) {
            type = "POP3";
        } else if (scheme.startsWith("eas")) {
            type = "EAS";
        } else if (scheme.startsWith("smtp")) {
            type = "SMTP";
        } else {
            throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
        }
        String suffix = scheme.substring(type.length());
        ConnectionSecurity connectionSecurity;
        if (suffix.isEmpty()) {
            connectionSecurity = ConnectionSecurity.NONE;
        } else if (suffix.equals("+ssl")) {
            connectionSecurity = ConnectionSecurity.SSL_TLS_OPTIONAL;
        } else if (suffix.equals("+ssl+")) {
            connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else if (suffix.equals("+tls")) {
            connectionSecurity = ConnectionSecurity.STARTTLS_OPTIONAL;
        } else if (suffix.equals("+tls+")) {
            connectionSecurity = ConnectionSecurity.STARTTLS_REQUIRED;
        } else {
            throw new IllegalArgumentException("Unsupported protocol (" + scheme + ")");
        }

        String username = null;
        String password = null;
        String authenticationType = "PLAIN";
        // The parts are URL-encoded before the URI quotes them again, hence decoded twice.
        String userInfo = serverUri.getUserInfo();
        if (userInfo != null) {
            String[] userInfoParts = userInfo.split(":");
            try {
                username = URLDecoder.decode(userInfoParts[0], "UTF-8");
                if (userInfoParts.length > 1) {
                    password = URLDecoder.decode(userInfoParts[1], "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
            if (userInfoParts.length > 2) {
                authenticationType = userInfoParts[2];
            }
        }

        if ("IMAP".equals(type)) {
            Map<String, String> extra = new HashMap<String, String>();
            String path = serverUri.getPath();
            extra.put("pathPrefix", path != null && path.length() > 1 ? path.substring(1) : null);
            return new ImapStoreSettings(serverUri.getHost(), serverUri.getPort(), connectionSecurity,
                    authenticationType, username, password, extra);
        }
        return new AccountInfo(type, serverUri.getHost(), serverUri.getPort(), connectionSecurity,
                authenticationType, username, password, null);
    }

    /**
     * Encodes the settings as a server URI that {@link #decodeStoreUri} reads back.
     */
    public static String createStoreUri(AccountInfo server) {
        String scheme = server.type.toLowerCase();
        switch (server.connectionSecurity) {
            case SSL_TLS_OPTIONAL:
                scheme += "+ssl";
                break;
            case SSL_TLS_REQUIRED:
                scheme += "+ssl+";
                break;
            case STARTTLS_OPTIONAL:
                scheme += "+tls";
                break;
            case STARTTLS_REQUIRED:
                scheme += "+tls+";
                break;
            default:
                break;
        }
        try {
            String userInfo = null;
            if (server.username != null) {
                userInfo = URLEncoder.encode(server.username, "UTF-8") + ":"
                        + (server.password == null ? "" : URLEncoder.encode(server.password, "UTF-8"));
                if (server.authenticationType != null) {
                    userInfo += ":" + server.authenticationType;
                }
            }
            String path = null;
            Map<String, String> extra = server.getExtra();
            if ("IMAP".equals(server.type) && extra != null && extra.get("pathPrefix") != null
                    && !extra.get("pathPrefix").isEmpty()) {
                path = "/" + extra.get("pathPrefix");
            }
            return new URI(scheme, userInfo, server.host, server.port, path, null, null).toString();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Can't create server URI", e);
        }
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Connects and logs in once.
     *
     * @throws AuthException if the server refuses the user name or password.
     */
    public abstract void checkSettings() throws MessagingException;

    /**
     * A folder by its name; it need not exist on the server.
     */
    public abstract Conversation getFolder(String name);

    /**
     * The folders on the server that hold messages.
     */
    public abstract List<? extends Conversation> getFolders(boolean forceListAll) throws MessagingException;
}

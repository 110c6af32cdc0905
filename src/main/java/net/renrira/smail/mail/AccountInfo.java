package net.renrira.smail.mail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one incoming or outgoing server, as the store and transport URIs hold them.
 */
public class AccountInfo
{
    /** "IMAP", "POP3", "EAS", "SMTP" */
    public final String type;
    public final String host;
    /** -1 when the URI gave no port */
    public final int port;
    public final ConnectionSecurity connectionSecurity;
    /** "PLAIN", "CRAM_MD5", ... */
    public final String authenticationType;
    public final String username;
    public final String password;
    /** The name the account logs in with; the username unless a reader sets it otherwise. */
    public String accountName;
    private final Map<String, String> extra;

    public AccountInfo(String type, String host, int port, ConnectionSecurity connectionSecurity,
            String authenticationType, String username, String password, Map<String, String> extra)
    {
        this.type = type;
        this.host = host;
        this.port = port;
        this.connectionSecurity = connectionSecurity;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
        this.accountName = username;
        this.extra = extra == null ? null : Collections.unmodifiableMap(new HashMap<String, String>(extra));
    }

    /**
     * Store-specific settings (for IMAP "autoDetectNamespace" and "pathPrefix"), or null.
     */
    public Map<String, String> getExtra()
    {
        return extra;
    }
}

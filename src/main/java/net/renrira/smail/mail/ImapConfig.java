/*
 * IMAP incoming and SMTP outgoing settings read from provider JSON. parseJson must run first.
 * applyToAccount rewrites the store URI with the new server, keeping the stored credentials and
 * path prefix, and then rewrites the transport URI through applyOutgoingSettings.
 * applyToAccountSetup builds separate incoming and outgoing URIs for a ProviderInfo without a
 * domain prefix.
 */
package net.renrira.smail.mail;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.activity.setup.ProviderInfo;
import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.store.ImapStoreSettings;

import org.json.JSONObject;

/**
 * Corresponds to an IMAP server config entry.
 */
public class ImapConfig extends ProviderConfig {

    public String imapServer;
    public int imapPort;
    public boolean imapUsingSsl;
    public boolean imapTrustAllCerts;

    public String smtpServer;
    public int smtpPort;
    public boolean smtpUsingSsl;
    public boolean smtpTrustAllCerts;

    public ImapConfig() {
    }

    /**
     * Apply this config to imap account.
     *
     * @param account The Account object.
     */
    @Override
    public void applyToAccount(Account account) {
        super.applyToAccount(account);

        // The cast requires that the current store URI decodes to ImapStoreSettings; any other
        // store type throws ClassCastException here, before the account is changed.
        ImapStoreSettings oldDecodedInfo = (ImapStoreSettings) AccountInfoReader.decodeStoreUri(account.getStoreUri());

        // Without SSL the security is NONE. With SSL, trustAllCerts selects SSL_TLS_OPTIONAL;
        // otherwise it selects SSL_TLS_REQUIRED.
        ConnectionSecurity security = ConnectionSecurity.NONE;
        if (imapUsingSsl == true) {
            if (imapTrustAllCerts) {
                security = ConnectionSecurity.SSL_TLS_OPTIONAL;
            } else {
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
            }
        }

        // Namespace auto-detection is always switched on, and the previous path prefix is carried
        // over so folder paths stay the same.
        Map<String, String> extra = new HashMap<String, String>();
        extra.put("autoDetectNamespace", Boolean.toString(true));
        extra.put("pathPrefix", oldDecodedInfo.pathPrefix);

        AccountInfo imapInfo = new AccountInfo("IMAP", imapServer, imapPort, security, "PLAIN", oldDecodedInfo.username, oldDecodedInfo.password, extra);
        account.setServerAddress(imapServer, imapPort, ServerType.INCOMING);
        account.setStoreUri(AccountInfoReader.createStoreUri(imapInfo));

        // SMTP host, port and security are replaced, while the transport's type, authentication,
        // credentials and extras are kept.
        applyOutgoingSettings(account, smtpServer ,smtpPort, smtpUsingSsl, smtpTrustAllCerts);
        ProviderRegistry.appendDebugLog("apply imap config to account:" + account.getEmail());
        Logger.debug("EmailConfigUtils", "apply imap config to account:" + account.getEmail());
    }

    /**
     * Apply this config to imap provider info.
     *
     * @param info The ProviderInfo object.
     */
    @Override
    public void applyToAccountSetup(ProviderInfo info) {
        info.id = this.email;
        info.domain = this.email.split("@")[1].trim();

        // A port of 0, from a missing key, makes buildUri omit the port so the scheme default is
        // used.
        URI incomingUri = buildUri("imap", imapUsingSsl, imapTrustAllCerts, imapServer, imapPort);
        URI outgoingUri = buildUri("smtp", smtpUsingSsl, smtpTrustAllCerts, smtpServer, smtpPort);
        applySetupUris(info, incomingUri, outgoingUri, null);
    }

    /**
     * Reads the config fields from the given JSON object.
     *
     */
    @Override
    public void parseJson(JSONObject jsonObject){
        super.parseJson(jsonObject);

        // The IMAP host, port and SSL flags come from the activeSyncServer keys, and SMTP has its
        // own keys. Each flag is true only for the integer 1.
        imapServer = jsonObject.optString("activeSyncServer").trim();
        imapPort = jsonObject.optInt("activeSyncServerPort");
        imapUsingSsl = (jsonObject.optInt("activeSyncServerUsingSSL") == 1);
        imapTrustAllCerts = (jsonObject.optInt("activeSyncServerTrustAllCert") == 1);

        smtpServer = jsonObject.optString("smtpServer").trim();
        smtpPort = jsonObject.optInt("smtpServerPort");
        smtpUsingSsl = (jsonObject.optInt("smtpUsingSSL") == 1);
        smtpTrustAllCerts = (jsonObject.optInt("smtpTrustAllCert") == 1);
    }

}

/*
 * POP3 incoming and SMTP outgoing settings read from provider JSON. parseJson fills the fields.
 * applyToAccount rewrites the store URI with the new POP3 server while keeping the stored username
 * and password, then rewrites the transport URI through applyOutgoingSettings. applyToAccountSetup
 * gives a ProviderInfo separate incoming and outgoing URIs with the plain "$email" username
 * template.
 */
package net.renrira.smail.mail;

import java.net.URI;

import net.renrira.smail.Account;
import net.renrira.smail.activity.setup.ProviderInfo;
import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.helper.Logger;

import org.json.JSONObject;

/**
 * Corresponds to a POP3 server config entry.
 */
public class Pop3Config extends ProviderConfig {

    public String pop3Server;
    public int pop3Port;
    public boolean pop3UsingSsl;
    public boolean pop3TrustAllCerts;

    public String smtpServer;
    public int smtpPort;
    public boolean smtpUsingSsl;
    public boolean smtpTrustAllCerts;

    public Pop3Config() {
    }

    /**
     * Apply this config to pop3 account.
     *
     * @param account The Account object.
     */
    @Override
    public void applyToAccount(Account account) {
        super.applyToAccount(account);
        // Decoded before the store URI is replaced, so the existing credentials carry over.
        AccountInfo decodedInfo = AccountInfoReader.decodeStoreUri(account.getStoreUri());

        // Without SSL the security is NONE. With SSL, trustAllCerts selects SSL_TLS_OPTIONAL;
        // otherwise it selects SSL_TLS_REQUIRED. The port is used as given, even when it is 0.
        ConnectionSecurity security = ConnectionSecurity.NONE;
        if (pop3UsingSsl == true) {
            if (pop3TrustAllCerts) {
                security = ConnectionSecurity.SSL_TLS_OPTIONAL;
            } else {
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
            }
        }

        AccountInfo info = new AccountInfo("POP3", pop3Server, pop3Port, security, "PLAIN", decodedInfo.username, decodedInfo.password, null);
        account.setServerAddress(pop3Server, pop3Port, ServerType.INCOMING);
        account.setStoreUri(AccountInfoReader.createStoreUri(info));

        // Only the SMTP host, port and security change; the transport's type, authentication,
        // credentials and extras stay as decoded.
        applyOutgoingSettings(account, smtpServer, smtpPort, smtpUsingSsl, smtpTrustAllCerts);
        ProviderRegistry.appendDebugLog("apply pop config to account:" + account.getEmail() );
        Logger.debug("EmailConfigUtils", "apply pop config to account:"+account.getEmail());
    }

    /**
     * Apply this config to pop3 provider info.
     *
     * @param info The ProviderInfo object.
     */
    @Override
    public void applyToAccountSetup(ProviderInfo info) {
        info.id = this.email;
        // The domain is the text after the first '@'; an email without '@' throws
        // ArrayIndexOutOfBoundsException.
        info.domain = this.email.split("@")[1].trim();

        URI incomingUri = buildUri("pop3", pop3UsingSsl, pop3TrustAllCerts, pop3Server, pop3Port);
        URI outgoingUri = buildUri("smtp", smtpUsingSsl, smtpTrustAllCerts, smtpServer, smtpPort);
        // Passing a null domain makes both username templates "$email".
        applySetupUris(info, incomingUri, outgoingUri, null);
    }

    /**
     * Reads the config fields from the given JSON object.
     *
     */
    @Override
    public void parseJson(JSONObject jsonObject){
        super.parseJson(jsonObject);

        // The POP3 host, port and SSL flags are read from the activeSyncServer keys. A flag is
        // true only when its integer is 1, and a missing port reads as 0.
        pop3Server = jsonObject.optString("activeSyncServer").trim();
        pop3Port = jsonObject.optInt("activeSyncServerPort");
        pop3UsingSsl = (jsonObject.optInt("activeSyncServerUsingSSL") == 1);
        pop3TrustAllCerts = (jsonObject.optInt("activeSyncServerTrustAllCert") == 1);

        smtpServer = jsonObject.optString("smtpServer").trim();
        smtpPort = jsonObject.optInt("smtpServerPort");
        smtpUsingSsl = (jsonObject.optInt("smtpUsingSSL") == 1);
        smtpTrustAllCerts = (jsonObject.optInt("smtpTrustAllCert") == 1);
    }

}

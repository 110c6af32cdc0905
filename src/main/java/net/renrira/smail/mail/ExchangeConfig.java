/*
 * Exchange ActiveSync server settings read from provider JSON. The settings are applied either to
 * an existing account's store and transport URIs or to a ProviderInfo during setup. parseJson
 * fills the fields first. applyToAccount then replaces the server, port and security but keeps the
 * username and password already stored in the account.
 */
package net.renrira.smail.mail;

import java.net.URI;

import net.renrira.smail.Account;
import net.renrira.smail.activity.setup.ProviderInfo;
import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.helper.Logger;

import org.json.JSONObject;

/**
 * Corresponds to an Exchange server config entry.
 */
public class ExchangeConfig extends ProviderConfig {

    public String activeSyncServer;
    public String domain;
    public boolean usingSsl;
    public boolean trustAllCerts;
    public boolean onlyWorkspaceEmail;

    public ExchangeConfig() {
    }

    /**
     * Apply this config to exchange account.
     *
     * @param account The Account object.
     */
    @Override
    public void applyToAccount(Account account) {
        super.applyToAccount(account);

        // Decoded before the store URI is replaced, so the existing credentials carry over into
        // the new settings.
        AccountInfo decodedInfo = AccountInfoReader.decodeStoreUri(account.getStoreUri());
        String protocol = "EAS";

        // Security and port come from two flags. Without SSL the result is NONE on port 80. SSL
        // with trustAllCerts gives SSL_TLS_OPTIONAL on 443, and SSL without it gives
        // SSL_TLS_REQUIRED on 443.
        ConnectionSecurity security = ConnectionSecurity.NONE;
        int port = 80;
        if (usingSsl) {
            if (trustAllCerts) {
                security = ConnectionSecurity.SSL_TLS_OPTIONAL;
            } else {
                security = ConnectionSecurity.SSL_TLS_REQUIRED;
            }
            port = 443;
        }

        AccountInfo info = new AccountInfo(protocol, activeSyncServer, port, security, "PLAIN", decodedInfo.username, decodedInfo.password, null);
        account.setServerAddress(activeSyncServer, port, ServerType.INCOMING);
        account.setStoreUri(AccountInfoReader.createStoreUri(info));

        // outgoing uses the same server settings
        account.setTransportUri(account.getStoreUri());

        // Added to the in-memory registry log as well as the logger.
        ProviderRegistry.appendDebugLog("apply exchange config to account:" + account.getEmail() );
        Logger.debug("EmailConfigUtils", "apply exchange config to account:"+account.getEmail());
    }

    /**
     * Apply this config to exchange provider info.
     *
     * @param info The ProviderInfo object.
     */
    @Override
    public void applyToAccountSetup(ProviderInfo info) {
        info.id = this.email;
        // The domain is the text after the first '@'; an email without '@' throws
        // ArrayIndexOutOfBoundsException.
        info.domain = this.email.split("@")[1].trim();

        // Port 0 makes buildUri leave the port out, so the scheme default applies. The same URI
        // serves incoming and outgoing, and a non-empty domain is put in front of both username
        // templates.
        URI incomingUri = buildUri("eas", usingSsl, trustAllCerts, activeSyncServer, 0);
        URI outgoingUri = incomingUri;
        applySetupUris(info, incomingUri, outgoingUri, domain);
    }

    /**
     * Reads the config fields from the given JSON object.
     *
     */
    @Override
    public void parseJson(JSONObject jsonObject){
        super.parseJson(jsonObject);

        activeSyncServer = jsonObject.optString("activeSyncServer").trim();
        domain = jsonObject.optString("domain").trim();
        // Each flag is true only when the JSON integer is exactly 1. A missing key reads as 0, so
        // it is false, and a missing string reads as empty before trim.
        usingSsl = jsonObject.optInt("usingSSL") == 1;
        trustAllCerts = jsonObject.optInt("trustAllCert") == 1;
        onlyWorkspaceEmail = jsonObject.optInt("OnlyWorkspaceEmail") == 1;
    }

}

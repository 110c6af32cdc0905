package net.renrira.smail.mail;

import java.net.URI;
import java.net.URISyntaxException;

import net.renrira.smail.Account;
import net.renrira.smail.activity.setup.ProviderInfo;
import net.renrira.smail.activity.setup.ServerType;
import net.renrira.smail.helper.StringUtils;

import org.json.JSONObject;

/**
 * Base class for mail server configurations read from the configuration provider.
 */
public class ProviderConfig {
    //以下是从JSON中直接解析出来的数据项
    public String json;
    public int mailService;
    public String peakDayConfig;
    public String peakTimeConfig;
    public int peakTime;
    public int offPeakTime;
    public String userName;
    public String email;

    public ProviderConfig() {
    }

    /**
     * Apply this config to an Account.
     *
     * @param account The Account object.
     */
    public void applyToAccount(Account account){

    }

    /**
     * Apply this config to ProviderInfo.
     *
     * @param info The ProviderInfo object.
     */
    public void applyToAccountSetup(ProviderInfo info){

    }

    /**
     * Reads the config fields from the given JSON object.
     *
     */
    public void parseJson(JSONObject jsonObject){

        mailService = jsonObject.optInt("mail_service");
        peakDayConfig = jsonObject.optString("Peak-day-config");
        peakTimeConfig = jsonObject.optString("Peak-time-config");
        peakTime = jsonObject.optInt("Peak-time");
        offPeakTime = jsonObject.optInt("Off-Peak-time");
        userName = jsonObject.optString("currentUserName").trim();
        email = jsonObject.optString("currentEmail").trim();
    }

    /**
     * Constructs a new URI from the parameters.
     *
     * @param scheme The scheme (protocol) of new URI.
     * @param secure If true, secure connection is required; otherwise use default.
     * @param trustAllCerts If secure is true, indicates if self-signed certificates are acceptable.
     * @param host Required server name.
     * @param port Optional port (optional to use default port on given protocol).
     * @return URI
     */
    protected URI buildUri(String scheme, boolean secure, boolean trustAllCerts, String host, int port){
        try {
            URI uri;
            if (secure)
            {
                scheme += "+ssl";
                if (trustAllCerts == false)
                {
                    scheme += "+";
                }
            }

            if (port > 0)
            {
                uri = new URI(scheme, null, host, port, null, null, null);
            }
            else
            {
                uri = new URI(scheme, host, null, null);
            }
            return uri;
        }
        catch (URISyntaxException use)
        {
            use.printStackTrace();
        }
        return null;
    }

    protected void applyOutgoingSettings(Account account, String outgoing, int outgoingPort, boolean outgoingUsingSsl, boolean outgoingTrustAllCert){
        try
        {
            AccountInfo info =  SmtpTransport.decodeTransportUri(account.getTransportUri());
            ConnectionSecurity outgoingconnectionSecurity = ConnectionSecurity.NONE;
            if (outgoingUsingSsl)
            {
                if (outgoingTrustAllCert)
                {
                    outgoingconnectionSecurity = ConnectionSecurity.SSL_TLS_OPTIONAL;
                }
                else
                {
                    outgoingconnectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
                }
            }

            AccountInfo accountInfo = new AccountInfo(info.type, outgoing, outgoingPort, outgoingconnectionSecurity, info.authenticationType,info.username, info.password, info.getExtra());
            account.setServerAddress(outgoing, outgoingPort, ServerType.OUTGOING);

            account.setTransportUri(SmtpTransport.createTransportUri(accountInfo));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    protected void applySetupUris(ProviderInfo info, URI incomingUri, URI outgoingUri, String domain){
        // incoming server settings
        info.incomingUri = incomingUri;
        info.incomingUris.clear();
        info.incomingUris.add(incomingUri);
        info.incomingIndex = 0;
        info.incomingUsernames.clear();
        if (StringUtils.isEmpty(domain))
        {
            info.incomingUsername = "$email";
        }
        else
        {
            info.incomingUsername = domain + "\\$email";
        }
        info.incomingUsernames.add(info.incomingUsername);

        // and outgoing info
        info.outgoingUri = outgoingUri;
        info.outgoingUris.clear();
        info.outgoingUris.add(outgoingUri);
        info.outgoingIndex = 0;
        info.outgoingUsernames.clear();
        if (StringUtils.isEmpty(domain))
        {
            info.outgoingUsername = "$email";
        }
        else
        {
            info.outgoingUsername = domain + "\\$email";
        }
        info.outgoingUsernames.add(info.outgoingUsername);
    }
}

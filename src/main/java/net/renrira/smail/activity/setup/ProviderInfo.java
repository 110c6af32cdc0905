/*
 * Holds one mail provider's server settings for account setup and turns them into URIs that carry
 * credentials. The lookup code fills parallel lists so that incomingUris[i] pairs with
 * incomingUsernames[i], and likewise for outgoing, then copies one pair into
 * incomingUri/incomingUsername and outgoingUri/outgoingUsername. setCredentials reads only those
 * selected fields, so it must run after the selection. If selectIncomingByProtocol switches the
 * incoming pair later, the credential URIs stay stale until setCredentials runs again.
 */
package net.renrira.smail.activity.setup;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.helper.Logger;

public class ProviderInfo implements Serializable
{
	private static final long serialVersionUID = -8306085156340274261L;
	public String id;
    public String label;
    public String domain;
    public URI incomingUri;
    public String incomingUsername;
    public URI incomingUriWithCredentials;
    public String incomingUserInfo;
    public URI outgoingUri;
    public URI outgoingUriWithCredentials;
    public String outgoingUserInfo;
    public String outgoingUsername;
    public String note;
    public String needsSsl;
    public List<URI> incomingUris = new ArrayList<URI>();
    public List<URI> outgoingUris = new ArrayList<URI>();
    public List<String> incomingUsernames = new ArrayList<String>();
    public List<String> outgoingUsernames = new ArrayList<String>();
    public List<String> ignoredFolders = new ArrayList<String>();
    /**
     * findProvider reads these on a freshly created object, so it takes entry 0 of each list.
     */
    public int incomingIndex = 0;
    public int outgoingIndex = 0;
    ProviderInfo fallback;

    private String substitutePlaceholders(final String source, final String email, final String urlencodedUserName)
    {
        String result = source.replaceAll("\\$email", email);
        result = result.replaceAll("\\$user", urlencodedUserName);
        result = result.replaceAll("\\$domain", domain);
        return result;
    }

    private URI replaceUserInfo(final URI uri, final String username, final String password)
    throws URISyntaxException
    {
        // Keeps only the scheme, host and port of the template and sets the user info to
        // username:password, dropping any path, query or fragment.
        return new URI(uri.getScheme(), username + ":" + password, uri.getHost(), uri.getPort(),
                       null, null, null);
    }

    public void setCredentials(final String email, final String password)
    throws URISyntaxException
    {
        // The user name is the text before the first '@'; an address without '@' is used whole.
        final String userName = email.split("@")[0];
        try
        {
            final String urlencodedUserName = URLEncoder.encode(userName, "UTF-8");
            final String urlencodedPassword = URLEncoder.encode(password, "UTF-8");

            incomingUserInfo = substitutePlaceholders(incomingUsername, email, urlencodedUserName);
            incomingUriWithCredentials = replaceUserInfo(incomingUri, incomingUserInfo, urlencodedPassword);

            outgoingUserInfo = substitutePlaceholders(outgoingUsername, email, urlencodedUserName);
            outgoingUriWithCredentials = replaceUserInfo(outgoingUri, outgoingUserInfo, urlencodedPassword);
        }
        catch (UnsupportedEncodingException ex)
        {
            Logger.e("secmail", "Couldn't urlencode username or password.", ex);
        }
    }
    
    /**
     * Picks the first incoming URI whose scheme contains "pop" when isImapType is true, or "imap"
     * when it is false, together with the username at the same index. Returns false and changes
     * nothing when no scheme matches. Example: with a pop3 entry and an imap entry and false, the
     * imap pair is selected.
     */
    public boolean selectIncomingByProtocol(boolean isImapType)
    {
        boolean selectIncomingFinished = false;
        int index = 0;
        String imapPrototype = isImapType ? "pop" : "imap";
        for (URI uri : incomingUris)
        {
            if (uri.getScheme().contains(imapPrototype))
            {
                incomingUri = uri;
                incomingUsername = incomingUsernames.get(index);
                selectIncomingFinished = true;
                break;
            }
            index++;
        }
        return selectIncomingFinished;
    }
    
}

/*
 * Abstract folder bound to one account. Subclasses implement opening, message lookup, fetching,
 * flag updates and counts. This base keeps the name, update and sync times, UID validity, path
 * prefix and visible limit, and gives default behaviour for optional operations: searching throws,
 * part fetching only logs, and UID-mapping helpers return null.
 */
package net.renrira.smail.mail;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.messaging.MessageRetrievalListener;

public abstract class Conversation
{

    public static final int OPEN_MODE_RO  = 0;
    public static final int OPEN_MODE_RW  = 1;
    protected String  name;
    protected long lastUpdateTime;
    protected long lastSyncTime;
    protected String uidValidity;
    protected String pathPrefix;
    protected int visibleLimit;
    protected boolean subscribed;
    public final Account   account;


    /**
     * Starts with no name, zero timestamps, UID validity "0", an empty path prefix, a visible
     * limit of 0 and unsubscribed.
     */
    protected Conversation(Account account)
    {
        name = null;
        lastUpdateTime = 0L;
        lastSyncTime = 0L;
        uidValidity = "0";
        pathPrefix = "";
        visibleLimit = 0;
        subscribed = false;
        this.account = account;
    }

    public abstract String getUidFromMessage(MailMessage mailmessage)
        throws MessagingException;

    /**
     * Default returns null; a subclass that can map a server id to a UID overrides it.
     */
    public String getUidForMessage(String messageServerId, MailMessage remoteMessage)
    {
        return null;
    }

    /**
     * Default rejects every query with a MessagingException, even though isSearchable returns true
     * here.
     */
    public List<MailMessage> searchMessages(String queryString, Flag[] requiredFlags, Flag[] forbiddenFlags)
        throws MessagingException
    {
        throw new MessagingException("K-9 does not support searches on this folder type");
    }

    public abstract MailMessage getMessage(String s)
        throws MessagingException;

    public abstract void close();

    public abstract void open(int i)
        throws MessagingException;

    public void setLastUpdateTime(long syncTime)
        throws MessagingException
    {
        lastUpdateTime = syncTime;
    }

    public void setMessageListener(AccountManager receiver)
    {
    }

    /**
     * Default fetches nothing, so the part is left as it was; the call only logs when debug is on.
     */
    public void fetchPart(MailMessage message, MailPart part, MessageRetrievalListener listener)
        throws MessagingException
    {
        if(Secmail.DEBUG)
        {
        	 Logger.debug("secmail", "fetchPart() not implemented.");
        }
       
        
    }

    public abstract void setFlags(Flag flagList[], boolean value)
        throws MessagingException;

    public abstract void fetch(MailMessage messages[], FetchProfile fp, MessageRetrievalListener listener)
        throws MessagingException;

    public abstract void setFlags(MailMessage messages[], Flag flags[], boolean value)
        throws MessagingException;

    /**
     * Default reports support for every flag.
     */
    public boolean supportsFlag(Flag flag)
    {
        return true;
    }

    public abstract boolean canHold(FolderType foldertype)
        throws MessagingException;

    /**
     * Ignores pushLimit and defers to the one-argument canHold.
     */
    public boolean canHold(FolderType type, int pushLimit)
        throws MessagingException
    {
        return canHold(type);
    }

    public abstract MailMessage[] getMessages(int i, int j, Date date, MessageRetrievalListener messageretrievallistener)
        throws MessagingException;

    public abstract MailMessage[] getMessages(MessageRetrievalListener messageretrievallistener)
        throws MessagingException;

    /**
     * includeDeleted is ignored by default, so the result is whatever getMessages(listener)
     * returns.
     */
    public MailMessage[] getMessages(MessageRetrievalListener listener, boolean includeDeleted)
        throws MessagingException
    {
        return getMessages(listener);
    }

    public abstract MailMessage[] getMessages(String auids[], MessageRetrievalListener messageretrievallistener)
        throws MessagingException;

    /**
     * Looks up each message again by its UID through getMessage and deletes that instance with the
     * given trash name. A null from getMessage throws NullPointerException. Always returns null,
     * so callers get no UID mapping from this default.
     */
    public Map<String, String> delete(MailMessage messages[], String account_trash)
        throws MessagingException
    {
        for (MailMessage message : messages)
        {
            getMessage(message.getUid()).delete(account_trash);
        }
        return null;
    }

    /**
     * Default gives no UID mapping and returns null.
     */
    public Map<String, String> getUidsFromMessagesWithFolder(MailMessage messages[], Conversation fromFolder)
        throws MessagingException
    {
        return null;
    }

    public abstract Map<String, String> getUidsFromMessages(MailMessage amessage[])
        throws MessagingException;

    /**
     * Default gives no UID mapping and returns null.
     */
    public Map<String, String> getUidsFromMessagesInFolder(MailMessage amessage[], Conversation conversation)
        throws MessagingException
    {
        return null;
    }

    public void setVisibleLimit(int visibleLimit)
    {
        this.visibleLimit = visibleLimit;
    }

    public void setLastSyncTime(long syncTime)
        throws MessagingException
    {
        lastSyncTime = syncTime;
    }

    public void setName(String name)
        throws MessagingException
    {
        this.name = name;
    }

    public abstract boolean exists();

    public abstract int getUnreadMessageCount();

    public void setUidValidity(String uidValidity)
    {
        this.uidValidity = uidValidity;
    }

    public void setPathPrefix(String pathPrefix)
    {
        this.pathPrefix = pathPrefix;
    }

    public abstract boolean isOpen()
        throws MessagingException;

    /**
     * Default ignores the push state.
     */
    public void setPushState(String state)
        throws MessagingException
    {
    }

    public abstract int getMessageCount()
        throws MessagingException;

    public abstract int getFlaggedMessageCount()
        throws MessagingException;

    /**
     * Default does nothing.
     */
    public void refresh()
        throws MessagingException
    {
    }

    public abstract int getNewMessageCount()
        throws MessagingException;

    public abstract void delete(boolean flag)
        throws MessagingException;

    public abstract String getDisplayName();

    public abstract String getServerId();

    public boolean isSearchable()
    {
        return true;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public long getLastSyncTime()
    {
        return lastSyncTime;
    }

    /**
     * Later of the two times. For example, an update time of 5000 and a sync time of 7000 gives
     * 7000.
     */
    public long getLastChangeTime()
    {
        return Math.max(getLastUpdateTime(), getLastSyncTime());
    }

    /**
     * The display class falls back to this value and the sync class falls back to the display
     * class, so overriding this method alone changes all three.
     */
    public FolderClass getFolderClass()
    {
        return FolderClass.NO_CLASS;
    }

    public FolderClass getDisplayClass()
    {
        return getFolderClass();
    }

    public FolderClass getSyncClass()
    {
        return getDisplayClass();
    }

    public boolean isInTopGroup()
    {
        return false;
    }

    public String getName()
    {
        return name;
    }

    public Account getAccount()
    {
        return account;
    }

    /**
     * Delegates to the subclass display name.
     */
    @Override
    public String toString()
    {
        return getDisplayName();
    }

    public String getUidValidity()
    {
        return uidValidity;
    }

    public String getPathPrefix()
    {
        return pathPrefix;
    }

    public int getVisibleLimit()
    {
        return visibleLimit;
    }

    /**
     * Default returns null.
     */
    public String getFullPath()
    {
        return null;
    }



}

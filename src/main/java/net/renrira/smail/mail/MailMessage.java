package net.renrira.smail.mail;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A message in a folder: its server uid, its local id, its flags, and the envelope that
 * subclasses read from their header.
 */
public abstract class MailMessage implements MailPart
{
    /** Longest preview extractPreview gives. */
    public static final int MAX_PREVIEW_LENGTH = 512;

    private static final Pattern HIDDEN_BLOCKS = Pattern.compile(
            "(?is)<(head|style|script|title)[^>]*>.*?</\\1\\s*>");
    private static final Pattern LINE_BREAKS = Pattern.compile("(?i)<(br|p|div|tr|li)[^>]*>");
    private static final Pattern TAGS = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    protected String uid;
    protected Conversation folder;
    protected long id = -1L;
    protected long size;
    protected Date internalDate;
    protected final Set<Flag> flags = EnumSet.noneOf(Flag.class);

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public Conversation getFolder()
    {
        return folder;
    }

    /**
     * The row id in the local store, -1 for a message that is not stored.
     */
    public long getId()
    {
        return id;
    }

    /**
     * The size of the whole message on the server, 0 when unknown.
     */
    public long getSize()
    {
        return size;
    }

    public Date getInternalDate()
    {
        return internalDate;
    }

    public void setInternalDate(Date internalDate)
    {
        this.internalDate = internalDate;
    }

    public boolean isSet(Flag flag)
    {
        return flags.contains(flag);
    }

    public Flag[] getFlags()
    {
        return flags.toArray(new Flag[flags.size()]);
    }

    public void setFlag(Flag flag, boolean set) throws MessagingException
    {
        if (set)
        {
            flags.add(flag);
        }
        else
        {
            flags.remove(flag);
        }
    }

    /**
     * Deletes the message where it is. Folders that move deleted mail override this; here the
     * message is only flagged DELETED.
     */
    public void delete(String trashFolderName) throws MessagingException
    {
        setFlag(Flag.DELETED, true);
    }

    public abstract EmailAddress[] getFrom();

    public abstract void setFrom(EmailAddress from);

    public abstract EmailAddress[] getRecipients(RecipientType type) throws MessagingException;

    public abstract void setRecipients(RecipientType type, EmailAddress[] addresses) throws MessagingException;

    public abstract void setReplyTo(EmailAddress[] replyTo);

    public abstract String getSubject();

    public abstract void setSubject(String subject);

    public abstract Date getSentDate();

    public abstract void setSentDate(Date sentDate);

    /**
     * A short plain-text summary of the body.
     */
    public abstract String getPreview();

    public abstract boolean hasAttachments();

    /**
     * Turns HTML (or plain text) into a one-line plain-text preview of at most
     * MAX_PREVIEW_LENGTH characters: hidden blocks and tags are dropped, entities decoded and
     * white space collapsed. Null gives "".
     */
    public static String extractPreview(String html)
    {
        if (html == null)
        {
            return "";
        }
        String text = HIDDEN_BLOCKS.matcher(html).replaceAll(" ");
        text = LINE_BREAKS.matcher(text).replaceAll(" ");
        text = TAGS.matcher(text).replaceAll("");
        text = decodeEntities(text);
        text = text.replaceAll("[\\s\\u00a0\\u3000]+", " ").trim();
        if (text.length() > MAX_PREVIEW_LENGTH)
        {
            text = text.substring(0, MAX_PREVIEW_LENGTH);
        }
        return text;
    }

    private static String decodeEntities(String text)
    {
        text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'");
        Matcher m = NUMERIC_ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
        {
            int radix = m.group(1).isEmpty() ? 10 : 16;
            String replacement;
            try
            {
                replacement = new String(Character.toChars(Integer.parseInt(m.group(2), radix)));
            }
            catch (IllegalArgumentException e)
            {
                replacement = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        // &amp; last, so "&amp;lt;" stays "&lt;"
        return sb.toString().replace("&amp;", "&");
    }
}

/*
 * A DataSource that adds open(), which may throw MessagingException.
 */
package net.renrira.smail.mail;

public interface MessagePart extends DataSource
{
    public void open() throws MessagingException;
}

/*
 * Base for response collectors that keep raw response byte arrays in arrival order and hold a
 * Multipart connection. Subclasses supply how a command is sent and how collection finishes.
 */
package net.renrira.smail.mail;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractResponseSink implements MailPart
{

    private Multipart  connection;
    /**
     * Starts empty. addResponse only appends, so duplicates and null arrays are kept as given.
     */
    protected   List<byte[]> responses = new ArrayList<byte[]>();

    public abstract void sendCommand(String s) throws MessagingException;

    public void setConnection(Multipart connection)
    {
        this.connection = connection;
    }

    @Override
    public void addResponse(byte[] data)
    {
        responses.add(data);
    }

    public Multipart getConnection()
    {
        return connection;
    }

    @Override
    public List<byte[]> getResponses()
    {
        // Returns the live list rather than a copy, so the caller sees later additions and can
        // change the contents.
        return responses;
    }

    @Override
    public abstract void finish() throws MessagingException;
}

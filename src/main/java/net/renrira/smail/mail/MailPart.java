package net.renrira.smail.mail;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A MIME entity: a message or a body part, with its header fields and its body.
 */
public interface MailPart
{
    /**
     * Takes one raw header line (folded lines included, without the final CRLF) as read from the
     * wire. Parsers feed these so the part can be written out again byte for byte.
     */
    public void addResponse(byte[] data);

    /**
     * The raw header lines given to addResponse; emptied when a header field is changed.
     */
    public List<byte[]> getResponses();

    /**
     * Readies the part for a 7-bit transport: 8bit content is re-encoded as quoted-printable,
     * multipart bodies pass this on to their parts.
     */
    public void finish() throws MessagingException;

    public DataSource getBody();

    public void setBody(DataSource body) throws MessagingException;

    /**
     * The header lines to write, each without its final CRLF: the raw lines while the header is
     * unchanged, the formatted fields otherwise.
     */
    public List<byte[]> getHeaderLines();

    /**
     * All values of a header field, or null when the field is absent.
     */
    public String[] getHeader(String name);

    /**
     * Replaces all values of a header field; a null value removes the field.
     */
    public void setHeader(String name, String value);

    /**
     * The Content-Type value, "text/plain" when the field is absent.
     */
    public String getContentType();

    /**
     * The Content-Disposition value, or null.
     */
    public String getDisposition();

    /**
     * The Content-ID without its angle brackets, or null.
     */
    public String getContentId();

    /**
     * The lower-case MIME type of the Content-Type field.
     */
    public String getMimeType();

    public boolean isMimeType(String mimeType) throws MessagingException;

    public void writeTo(OutputStream out) throws IOException, MessagingException;
}

/*
 * Content that can be read as a stream or written to an output stream, with a settable transfer
 * encoding.
 */
package net.renrira.smail.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface DataSource
{
    public InputStream getInputStream() throws MessagingException;

    public void writeTo(OutputStream out) throws IOException;

    public void setEncoding(String encoding) throws MessagingException;
}

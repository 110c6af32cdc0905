package net.renrira.smail.mail.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.MessagingException;

import org.apache.commons.io.IOUtils;

/**
 * A body as read from the wire: its bytes still in their transfer encoding, written out
 * unchanged and decoded when read.
 */
public class BinaryBody implements DataSource {
    private byte[] data;
    private String encoding;

    /**
     * @param data the body bytes in the given transfer encoding
     * @param encoding the Content-Transfer-Encoding; null for none
     */
    public BinaryBody(byte[] data, String encoding) {
        this.data = data;
        this.encoding = encoding == null ? "7bit" : encoding.trim();
    }

    /**
     * The decoded content.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        return MimeUtil.decoderFor(new ByteArrayInputStream(data), encoding);
    }

    /**
     * Writes the bytes as they are, in the current encoding.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(data);
    }

    /**
     * Re-encodes the bytes into another transfer encoding.
     */
    @Override
    public void setEncoding(String encoding) throws MessagingException {
        if (this.encoding.equalsIgnoreCase(encoding)) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(data.length);
            OutputStream encoder = MimeUtil.encoderFor(buffer, encoding);
            IOUtils.copy(getInputStream(), encoder);
            encoder.close();
            data = buffer.toByteArray();
            this.encoding = encoding;
        } catch (IOException e) {
            throw new MessagingException("Cannot re-encode body as " + encoding, e);
        }
    }
}

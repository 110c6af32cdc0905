/*
 * Streams a file as a message body. Reading gives the file's bytes as they are, and writing
 * encodes them on the way out with the encoding last set, which is base64 until setEncoding
 * changes it.
 */
package net.renrira.smail.mail.mime;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.MessagingException;

import org.apache.commons.io.IOUtils;

/**
 * A body whose decoded content is a file; it is transfer-encoded when written.
 */
public class FileBody implements DataSource {
    private final String path;
    /**
     * Only recorded here; the file itself never changes, and the encoding is applied in writeTo.
     */
    private String encoding = "base64";

    public FileBody(String path) {
        this.path = path;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            // Each call opens a new stream, which the caller must close.
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new MessagingException("Body file missing: " + path, e);
        }
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        OutputStream encoder = MimeUtil.encoderFor(out, encoding);
        InputStream in = new FileInputStream(path);
        try {
            IOUtils.copy(in, encoder);
        } finally {
            in.close();
        }
        // The encoder is closed only after a copy that did not throw; the file stream is closed in
        // either case.
        encoder.close();
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}

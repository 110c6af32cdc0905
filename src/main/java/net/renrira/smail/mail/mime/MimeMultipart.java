package net.renrira.smail.mail.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.renrira.smail.mail.AbstractResponseSink;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;

/**
 * A multipart body: its parts between "--boundary" lines. New ones are multipart/mixed with a
 * fresh boundary.
 */
public class MimeMultipart extends Multipart {

    public String boundary;
    /** what followed the closing boundary line when parsed, its line break included */
    private String epilogue;

    public MimeMultipart() {
        boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
        contentType = "multipart/mixed";
    }

    /**
     * Sets the Content-Type, e.g. "multipart/alternative". A boundary parameter in it becomes
     * this body's boundary.
     */
    @Override
    public void setContentType(String contentType) {
        super.setContentType(contentType);
        String value = MimeUtility.getHeaderParameter(contentType, "boundary");
        if (value != null) {
            boundary = value;
        }
    }

    /**
     * The Content-Type with the boundary parameter.
     */
    @Override
    public String getContentType() {
        if (MimeUtility.getHeaderParameter(contentType, "boundary") != null) {
            return contentType;
        }
        return contentType + ";\r\n boundary=\"" + boundary + "\"";
    }

    void setPreamble(String preamble) {
        this.preamble = preamble;
    }

    void setEpilogue(String epilogue) {
        this.epilogue = epilogue;
    }

    /**
     * Readies every part for a 7-bit transport.
     */
    @Override
    public void open() throws MessagingException {
        for (AbstractResponseSink part : bodyParts) {
            part.finish();
        }
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new MessagingException("Cannot write multipart body", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        if (preamble != null) {
            out.write(preamble.getBytes(StandardCharsets.ISO_8859_1));
            out.write('\r');
            out.write('\n');
        }
        if (bodyParts.isEmpty()) {
            out.write(delimiter);
            out.write('\r');
            out.write('\n');
        }
        for (AbstractResponseSink part : bodyParts) {
            out.write(delimiter);
            out.write('\r');
            out.write('\n');
            try {
                part.writeTo(out);
            } catch (MessagingException e) {
                throw new IOException(e);
            }
            out.write('\r');
            out.write('\n');
        }
        out.write(delimiter);
        out.write('-');
        out.write('-');
        if (epilogue != null) {
            out.write(epilogue.getBytes(StandardCharsets.ISO_8859_1));
        } else {
            out.write('\r');
            out.write('\n');
        }
    }
}

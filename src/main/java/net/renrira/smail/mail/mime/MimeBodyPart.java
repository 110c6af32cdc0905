/*
 * Holds one part of a multipart body: a MimeHeader of fields, the raw header lines in the
 * inherited responses list, and a DataSource body. Lines that a parser feeds through addResponse
 * go to both places. Any header change clears the raw lines, so getHeaderLines switches to the
 * formatted fields. setBody and finish delegate to MimeUtil, and writeTo hands the whole part to
 * MimeUtil.write.
 */
package net.renrira.smail.mail.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.renrira.smail.mail.AbstractResponseSink;
import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.MessagingException;

/**
 * A part of a multipart body: header fields and a body.
 */
public class MimeBodyPart extends AbstractResponseSink {

    /**
     * Parsed fields, which every getter reads even while the raw lines are the ones written out.
     */
    private final MimeHeader header = new MimeHeader();
    protected DataSource body;

    public MimeBodyPart() {
    }

    public MimeBodyPart(DataSource body) throws MessagingException {
        setBody(body);
    }

    /**
     * Content-Type is set before the body, so MimeUtil.bodyChanged already sees it; a null type
     * leaves the field unset.
     */
    public MimeBodyPart(DataSource body, String mimeType) throws MessagingException {
        if (mimeType != null) {
            setHeader("Content-Type", mimeType);
        }
        setBody(body);
    }

    /**
     * Takes a raw header line as read (see MailPart.addResponse) and adds its field.
     */
    @Override
    public void addResponse(byte[] data) {
        // The line is kept raw as well, so an unchanged part writes out exactly as it was read.
        super.addResponse(data);
        header.addRaw(data);
    }

    @Override
    public List<byte[]> getHeaderLines() {
        // Raw lines are used while any remain; once a setter has cleared them, the fields in
        // header are formatted instead.
        return responses.isEmpty() ? header.getLines() : responses;
    }

    @Override
    public String[] getHeader(String name) {
        return header.get(name);
    }

    public String getFirstHeader(String name) {
        return header.getFirst(name);
    }

    @Override
    public void setHeader(String name, String value) {
        responses.clear();
        header.set(name, value);
    }

    public void addHeader(String name, String value) {
        responses.clear();
        header.add(name, value);
    }

    public void removeHeader(String name) {
        responses.clear();
        header.remove(name);
    }

    @Override
    public DataSource getBody() {
        return body;
    }

    /**
     * Sets the body and the header fields that follow from it (see MimeUtil.updatePart).
     */
    @Override
    public void setBody(DataSource body) throws MessagingException {
        this.body = body;
        MimeUtil.bodyChanged(this, body);
    }

    /**
     * Changes the Content-Transfer-Encoding: the body is re-encoded and the field set.
     */
    @Override
    public void sendCommand(String encoding) throws MessagingException {
        // The body is re-encoded before the field changes, so if setEncoding throws, the header
        // still names the old encoding; without a body only the field is set.
        if (body != null) {
            body.setEncoding(encoding);
        }
        setHeader("Content-Transfer-Encoding", encoding);
    }

    @Override
    public void finish() throws MessagingException {
        MimeUtil.to7bit(this);
    }

    @Override
    public String getContentType() {
        String value = header.getFirst("Content-Type");
        return value == null ? "text/plain" : value;
    }

    @Override
    public String getDisposition() {
        return header.getFirst("Content-Disposition");
    }

    @Override
    public String getContentId() {
        String value = header.getFirst("Content-ID");
        // Strips one leading and one trailing angle bracket after trimming, e.g. " <a1@host> "
        // gives "a1@host".
        return value == null ? null : value.trim().replaceAll("^<|>$", "");
    }

    @Override
    public String getMimeType() {
        return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(java.util.Locale.US);
    }

    @Override
    public boolean isMimeType(String mimeType) {
        return MimeUtility.mimeTypeMatches(getMimeType(), mimeType);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        MimeUtil.write(this, out);
    }
}

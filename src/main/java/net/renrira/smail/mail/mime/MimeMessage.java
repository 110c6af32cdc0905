/*
 * Represents a whole MIME message on top of MailMessage. Parsed fields live in a MimeHeader, and
 * the raw header lines are kept in responses. Every header setter clears those lines, so writing
 * switches from the bytes as read to freshly formatted fields. The envelope getters and setters
 * map onto the From, To, Cc, Bcc, Reply-To, Subject and Date fields, while getHtml, getPreview and
 * hasAttachments search the body through MimeUtil. Parsing, body updates, the 7-bit conversion and
 * writing are delegated to MimeUtil.
 */
package net.renrira.smail.mail.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jakarta.mail.internet.MailDateFormat;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.RecipientType;

/**
 * A MIME message: header fields and a body, read from a stream or built field by field and
 * written with writeTo.
 */
public class MimeMessage extends MailMessage {

    private final MimeHeader header = new MimeHeader();
    /**
     * Raw header lines in wire order; non-empty only while the header has not changed since it was
     * read.
     */
    private final List<byte[]> responses = new ArrayList<byte[]>();
    protected DataSource body;

    public MimeMessage() {
    }

    /**
     * Reads a whole message (RFC 822 header, empty line, body) from the stream, to its end.
     *
     * @throws MessagingException when a multipart body cannot be split into its parts
     */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        // A parser feeds header lines through addResponse, so a parsed message starts with its raw
        // lines in place.
        MimeUtil.parse(this, in);
    }

    @Override
    public void addResponse(byte[] data) {
        // Each line is stored raw and parsed at once, so the getters work while the bytes are
        // still written unchanged.
        responses.add(data);
        header.addRaw(data);
    }

    @Override
    public List<byte[]> getResponses() {
        return responses;
    }

    /**
     * The raw lines while the header is as read; otherwise the fields, with MIME-Version first
     * when it was not set.
     */
    @Override
    public List<byte[]> getHeaderLines() {
        if (!responses.isEmpty()) {
            return responses;
        }
        // getLines returns a new list, so inserting at the front leaves the stored fields alone.
        List<byte[]> lines = header.getLines();
        if (header.getFirst("MIME-Version") == null) {
            // The field is added only to the output, not to the fields, so getHeader never reports
            // it; a message that has its own MIME-Version keeps that one.
            lines.add(0, "MIME-Version: 1.0".getBytes(StandardCharsets.US_ASCII));
        }
        return lines;
    }

    @Override
    public String[] getHeader(String name) {
        return header.get(name);
    }

    public String getFirstHeader(String name) {
        return header.getFirst(name);
    }

    public Set<String> getHeaderNames() {
        return header.getNames();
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
        return value == null ? null : value.trim().replaceAll("^<|>$", "");
    }

    @Override
    public String getMimeType() {
        return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(Locale.US);
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return MimeUtility.mimeTypeMatches(getMimeType(), mimeType);
    }

    @Override
    public EmailAddress[] getFrom() {
        // Only the first From field is read; any further From fields are ignored.
        return EmailAddress.parse(header.getFirst("From"));
    }

    @Override
    public void setFrom(EmailAddress from) {
        setHeader("From", from == null ? null : from.toEncodedString());
    }

    @Override
    public EmailAddress[] getRecipients(RecipientType type) throws MessagingException {
        // Only the first field of the given type is parsed, as with getFrom.
        return EmailAddress.parse(header.getFirst(recipientHeader(type)));
    }

    @Override
    public void setRecipients(RecipientType type, EmailAddress[] addresses) throws MessagingException {
        // A null or empty array removes the field, because MimeHeader.set drops the field when the
        // value is null.
        setHeader(recipientHeader(type), addresses == null || addresses.length == 0 ? null
                : EmailAddress.toEncodedString(addresses));
    }

    private static String recipientHeader(RecipientType type) {
        switch (type) {
            case TO:
                return "To";
            case CC:
                return "Cc";
            // Any type other than TO and CC maps to Bcc.
            default:
                return "Bcc";
        }
    }

    @Override
    public void setReplyTo(EmailAddress[] replyTo) {
        setHeader("Reply-To", replyTo == null || replyTo.length == 0 ? null
                : EmailAddress.toEncodedString(replyTo));
    }

    @Override
    public String getSubject() {
        // The Subject is decoded from its stored form here, while setSubject stores the text as
        // given and it is encoded only when the lines are formatted.
        return MimeUtility.unfoldAndDecode(header.getFirst("Subject"));
    }

    @Override
    public void setSubject(String subject) {
        setHeader("Subject", subject);
    }

    /**
     * The Date field, or null when it is missing or cannot be read.
     */
    @Override
    public Date getSentDate() {
        String value = header.getFirst("Date");
        if (value == null) {
            return null;
        }
        try {
            // A new MailDateFormat is made on each call; a value it cannot parse is treated like a
            // missing field.
            return new MailDateFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public void setSentDate(Date sentDate) {
        // Null removes the Date field.
        setHeader("Date", sentDate == null ? null : new MailDateFormat().format(sentDate));
    }

    /**
     * The body as HTML for display: the first text/html part, else the first text/plain part
     * escaped; null when the message has no text or it cannot be read.
     */
    public String getHtml() {
        try {
            net.renrira.smail.mail.MailPart part = MimeUtil.findFirstPartByMimeType(this, "text/html");
            // HTML is preferred; text/plain is consulted only when no text/html part exists, and
            // its text is then converted by MimeUtil.textToHtml.
            if (part != null) {
                return MimeUtil.getTextFromPart(part);
            }
            part = MimeUtil.findFirstPartByMimeType(this, "text/plain");
            if (part != null) {
                String text = MimeUtil.getTextFromPart(part);
                return text == null ? null : MimeUtil.textToHtml(text);
            }
        } catch (IOException | MessagingException e) {
            // Read failures are logged with the uid and give a null result instead of an
            // exception.
            Logger.e("secmail", "Cannot read the text of message " + uid, e);
        }
        return null;
    }

    @Override
    public String getPreview() {
        // A null from getHtml gives an empty preview, since extractPreview maps null to "".
        return extractPreview(getHtml());
    }

    @Override
    public boolean hasAttachments() {
        // True when MimeUtil.countAttachments counts at least one attachment.
        return MimeUtil.countAttachments(this) > 0;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        MimeUtil.write(this, out);
    }
}

package net.renrira.smail.mail.mime;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;

import org.apache.commons.io.IOUtils;

/**
 * Reading, writing and walking MIME parts. The transfer encodings are handed to Jakarta Mail.
 */
public class MimeUtil {

    /**
     * Fits a text part's header to the given text: Content-Type with charset=utf-8, and the
     * transfer encoding the text needs (7bit for short ASCII lines, else quoted-printable), set
     * on the TextBody as well. Parts whose body is not a TextBody are left alone.
     */
    public static void updatePart(String text, MailPart part) {
        DataSource body = part.getBody();
        if (!(body instanceof TextBody)) {
            return;
        }
        String encoding = needsEncoding(text) ? "quoted-printable" : "7bit";
        ((TextBody) body).setEncoding(encoding);
        part.setHeader("Content-Type", part.getMimeType() + ";\r\n charset=utf-8");
        part.setHeader("Content-Transfer-Encoding", encoding);
    }

    private static boolean needsEncoding(String text) {
        if (text == null) {
            return false;
        }
        if (!MimeUtility.isAscii(text)) {
            return true;
        }
        for (String line : text.split("\r?\n", -1)) {
            if (line.length() > 998 || line.indexOf('\r') >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The message size: as the server gave it, or else the length of the message as written
     * now.
     */
    public static long getSize(MailMessage message) {
        if (message.getSize() > 0) {
            return message.getSize();
        }
        CountingOutputStream counter = new CountingOutputStream();
        try {
            message.writeTo(counter);
        } catch (IOException | MessagingException e) {
            Logger.e("secmail", "Cannot measure message " + message.getUid(), e);
        }
        return counter.count;
    }

    private static final class CountingOutputStream extends OutputStream {
        long count;

        @Override
        public void write(int b) {
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            count += len;
        }
    }

    /**
     * A stream that writes into out in the given transfer encoding; closing it ends the encoding
     * but leaves out open.
     */
    static OutputStream encoderFor(OutputStream out, String encoding) throws IOException {
        OutputStream keepOpen = new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
        try {
            return jakarta.mail.internet.MimeUtility.encode(keepOpen, encoding == null ? "7bit" : encoding.trim());
        } catch (jakarta.mail.MessagingException e) {
            throw new IOException("Unknown transfer encoding " + encoding, e);
        }
    }

    /**
     * The decoded content of a stream in the given transfer encoding.
     */
    static InputStream decoderFor(InputStream in, String encoding) throws MessagingException {
        try {
            return jakarta.mail.internet.MimeUtility.decode(in, encoding == null ? "7bit" : encoding.trim());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException("Unknown transfer encoding " + encoding, e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        return IOUtils.toByteArray(in);
    }

    /**
     * Reads a whole MIME entity (header, empty line, body) into target. Multipart bodies are
     * split into MimeBodyParts, other bodies kept as BinaryBody in their transfer encoding.
     * Header lines, preambles and epilogues keep their bytes, so an unchanged part is written
     * back as read (S/MIME signatures are checked over those bytes).
     */
    static void parse(MailPart target, InputStream in) throws IOException, MessagingException {
        byte[] data = readAll(in);
        parse(target, data, 0, data.length);
    }

    private static void parse(MailPart target, byte[] data, int start, int end)
            throws MessagingException {
        int pos = start;
        ByteArrayOutputStream field = null;
        int breakStart = start;
        while (pos < end) {
            int lineEnd = lineEnd(data, pos, end);
            int next = nextLine(data, lineEnd, end);
            if (lineEnd == pos) {
                // the empty line ends the header
                pos = next;
                break;
            }
            if (field != null && (data[pos] == ' ' || data[pos] == '\t')) {
                // a folded line continues the field, with the line break it had
                field.write(data, breakStart, pos - breakStart);
                field.write(data, pos, lineEnd - pos);
            } else {
                if (field != null) {
                    target.addResponse(field.toByteArray());
                }
                field = new ByteArrayOutputStream();
                field.write(data, pos, lineEnd - pos);
            }
            breakStart = lineEnd;
            pos = next;
        }
        if (field != null) {
            target.addResponse(field.toByteArray());
        }

        DataSource body;
        // a header without its body (an envelope) has no parts to split
        if (target.getMimeType().startsWith("multipart/") && pos < end) {
            body = parseMultipart(target, data, pos, end);
        } else {
            String[] encoding = target.getHeader("Content-Transfer-Encoding");
            byte[] content = new byte[end - pos];
            System.arraycopy(data, pos, content, 0, content.length);
            body = new BinaryBody(content, encoding == null ? null : encoding[0]);
        }
        if (target instanceof MimeMessage) {
            ((MimeMessage) target).body = body;
        } else {
            ((MimeBodyPart) target).body = body;
        }
    }

    /**
     * Splits a multipart body at its "--boundary" lines (RFC 2046). The line break before a
     * boundary line belongs to the boundary.
     */
    private static MimeMultipart parseMultipart(MailPart target, byte[] data, int start, int end)
            throws MessagingException {
        MimeMultipart multipart = new MimeMultipart();
        multipart.setContentType(MimeUtility.unfold(target.getContentType()));
        String boundary = MimeUtility.getHeaderParameter(target.getContentType(), "boundary");
        if (boundary == null) {
            throw new MessagingException("No boundary in " + target.getMimeType() + " body");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int partStart = -1;
        int pos = start;
        boolean closed = false;
        while (pos < end && !closed) {
            int lineEnd = lineEnd(data, pos, end);
            int next = nextLine(data, lineEnd, end);
            int kind = delimiterKind(data, pos, lineEnd, delimiter);
            if (kind != 0) {
                // content ends before the line break that precedes the boundary line
                int contentEnd = pos;
                if (contentEnd > start && data[contentEnd - 1] == '\n') {
                    contentEnd--;
                    if (contentEnd > start && data[contentEnd - 1] == '\r') {
                        contentEnd--;
                    }
                }
                if (partStart < 0) {
                    if (pos > start) {
                        multipart.setPreamble(new String(data, start, Math.max(contentEnd - start, 0),
                                StandardCharsets.ISO_8859_1));
                    }
                } else {
                    MimeBodyPart part = new MimeBodyPart();
                    parse(part, data, partStart, Math.max(contentEnd, partStart));
                    multipart.addBodyPart(part);
                }
                if (kind == 2) {
                    closed = true;
                    multipart.setEpilogue(new String(data, lineEnd, end - lineEnd, StandardCharsets.ISO_8859_1));
                }
                partStart = next;
            }
            pos = next;
        }
        if (partStart < 0) {
            throw new MessagingException("Missing start boundary in " + target.getMimeType() + " body");
        }
        if (!closed && partStart < end) {
            // no close delimiter: the last part runs to the end
            MimeBodyPart part = new MimeBodyPart();
            parse(part, data, partStart, end);
            multipart.addBodyPart(part);
        }
        multipart.setMessage(target);
        return multipart;
    }

    /**
     * 1 for a "--boundary" line, 2 for the closing "--boundary--" line, 0 otherwise. Trailing
     * white space is allowed.
     */
    private static int delimiterKind(byte[] data, int start, int end, byte[] delimiter) {
        if (end - start < delimiter.length) {
            return 0;
        }
        for (int i = 0; i < delimiter.length; i++) {
            if (data[start + i] != delimiter[i]) {
                return 0;
            }
        }
        int pos = start + delimiter.length;
        int kind = 1;
        if (pos + 1 < end && data[pos] == '-' && data[pos + 1] == '-') {
            kind = 2;
            pos += 2;
        }
        for (; pos < end; pos++) {
            if (data[pos] != ' ' && data[pos] != '\t') {
                return 0;
            }
        }
        return kind;
    }

    /** The end of the line at pos, before its CRLF or LF. */
    private static int lineEnd(byte[] data, int pos, int end) {
        int i = pos;
        while (i < end && data[i] != '\n') {
            i++;
        }
        if (i > pos && data[i - 1] == '\r') {
            i--;
        }
        return i;
    }

    /** The start of the next line, after the line break at lineEnd. */
    private static int nextLine(byte[] data, int lineEnd, int end) {
        int i = lineEnd;
        if (i < end && data[i] == '\r') {
            i++;
        }
        if (i < end && data[i] == '\n') {
            i++;
        }
        return i;
    }

    /**
     * Sets the header fields that follow from a new body: the Content-Type of a multipart (and
     * no quoted-printable or base64 for it), the charset and transfer encoding of a text.
     */
    static void bodyChanged(MailPart part, DataSource body) {
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            multipart.setMessage(part);
            part.setHeader("Content-Type", multipart.getContentType());
            // a multipart entity itself is only 7bit, 8bit or binary (RFC 2045 6.4)
            String[] encoding = part.getHeader("Content-Transfer-Encoding");
            if (encoding != null && !encoding[0].trim().matches("(?i)7bit|8bit|binary")) {
                part.setHeader("Content-Transfer-Encoding", null);
            }
        } else if (body instanceof TextBody) {
            updatePart(((TextBody) body).getText(), part);
        }
    }

    /**
     * Readies a part for a 7-bit transport (see MailPart.finish).
     */
    static void to7bit(MailPart part) throws MessagingException {
        DataSource body = part.getBody();
        if (body instanceof Multipart) {
            ((Multipart) body).open();
            return;
        }
        String[] encoding = part.getHeader("Content-Transfer-Encoding");
        if (body != null && encoding != null && "8bit".equalsIgnoreCase(encoding[0].trim())) {
            body.setEncoding("quoted-printable");
            part.setHeader("Content-Transfer-Encoding", "quoted-printable");
        }
    }

    /**
     * Writes header lines, the empty line and the body.
     */
    static void write(MailPart part, OutputStream out) throws IOException {
        for (byte[] line : part.getHeaderLines()) {
            out.write(line);
            out.write('\r');
            out.write('\n');
        }
        out.write('\r');
        out.write('\n');
        DataSource body = part.getBody();
        if (body != null) {
            body.writeTo(out);
        }
    }

    /**
     * Whether a part is an attachment rather than shown text: it is marked so in
     * Content-Disposition, or it carries a file name.
     */
    static boolean isAttachment(MailPart part) {
        String disposition = part.getDisposition();
        if (disposition != null) {
            String kind = MimeUtility.getHeaderParameter(disposition, null);
            if ("attachment".equalsIgnoreCase(kind)
                    || MimeUtility.getHeaderParameter(disposition, "filename") != null) {
                return true;
            }
        }
        return MimeUtility.getHeaderParameter(part.getContentType(), "name") != null;
    }

    /**
     * The first leaf part of the given MIME type (patterns as in mimeTypeMatches) that is not an
     * attachment, depth first; null when there is none.
     */
    static MailPart findFirstPartByMimeType(MailPart part, String mimeType) {
        DataSource body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                MailPart found = findFirstPartByMimeType(multipart.getBodyPart(i), mimeType);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (MimeUtility.mimeTypeMatches(part.getMimeType(), mimeType) && !isAttachment(part)) {
            return part;
        }
        return null;
    }

    static int countAttachments(MailPart part) {
        DataSource body = part.getBody();
        if (body instanceof Multipart) {
            Multipart multipart = (Multipart) body;
            int count = 0;
            for (int i = 0; i < multipart.getBodyPartCount(); i++) {
                count += countAttachments(multipart.getBodyPart(i));
            }
            return count;
        }
        return isAttachment(part) ? 1 : 0;
    }

    /**
     * The decoded text of a leaf part in the charset its Content-Type names (UTF-8 when none);
     * null for a part without body. Content in an unknown transfer encoding is read as is.
     */
    static String getTextFromPart(MailPart part) throws MessagingException, IOException {
        DataSource body = part.getBody();
        if (body instanceof TextBody) {
            return ((TextBody) body).getText();
        }
        if (body == null || body instanceof Multipart) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = readAll(body.getInputStream());
        } catch (MessagingException e) {
            if (!(body instanceof BinaryBody)) {
                throw e;
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            body.writeTo(raw);
            bytes = raw.toByteArray();
        }
        String charset = MimeUtility.getHeaderParameter(part.getContentType(), "charset");
        return new String(bytes, MimeUtility.charsetFor(charset));
    }

    /**
     * Plain text as HTML: special characters escaped, line breaks as &lt;br/&gt;.
     */
    static String textToHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\r':
                    break;
                case '\n':
                    sb.append("<br/>");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}

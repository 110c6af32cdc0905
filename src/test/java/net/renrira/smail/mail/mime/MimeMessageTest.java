/*
 * Round-trips MIME messages through MimeMessage. It parses a nested multipart with encoded
 * headers, quoted-printable text and a base64 attachment, and writes it back. Unchanged input must
 * be written byte for byte, including a preamble that is not valid in one charset. It also checks
 * a new text message, address packing and a multipart whose boundary never appears.
 */
package net.renrira.smail.mail.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.Multipart;
import net.renrira.smail.mail.RecipientType;

import org.junit.Test;

public class MimeMessageTest {

    /**
     * Holds encoded words in From and Subject, a folded Content-Type and a preamble. A
     * multipart/alternative of quoted-printable plain and HTML parts comes first, then a base64
     * attachment; the tests assert the decoded values.
     */
    private static final String MESSAGE = "From: =?UTF-8?B?5byg5LiJ?= <zhang@example.com>\r\n"
            + "To: li@example.com\r\n"
            + "Subject: =?UTF-8?B?5rWL6K+V?= mail\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed;\r\n boundary=\"outer\"\r\n"
            + "\r\n"
            + "preamble\r\n"
            + "--outer\r\n"
            + "Content-Type: multipart/alternative; boundary=inner\r\n"
            + "\r\n"
            + "--inner\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "=E4=BD=A0=E5=A5=BD\r\n"
            + "--inner\r\n"
            + "Content-Type: text/html; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: quoted-printable\r\n"
            + "\r\n"
            + "<p>=E4=BD=A0=E5=A5=BD &amp; bye</p>\r\n"
            + "--inner--\r\n"
            + "--outer\r\n"
            + "Content-Type: application/octet-stream; name=\"a.bin\"\r\n"
            + "Content-Disposition: attachment; filename=\"a.bin\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "AAEC/w==\r\n"
            + "--outer--\r\n";

    private static MimeMessage parse(byte[] data) throws Exception {
        return new MimeMessage(new ByteArrayInputStream(data));
    }

    private static byte[] write(MimeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void parsesMultipartAndWritesItBack() throws Exception {
        byte[] original = MESSAGE.getBytes(StandardCharsets.US_ASCII);
        MimeMessage message = parse(original);

        assertEquals("测试 mail", message.getSubject());
        assertEquals("张三", message.getFrom()[0].getPersonal());
        assertEquals("li@example.com", message.getRecipients(RecipientType.TO)[0].getAddress());
        assertEquals("<p>你好 &amp; bye</p>", message.getHtml());
        // The preview follows the HTML part with its tags dropped and "&amp;" turned into "&"; the
        // plain part alone holds no "bye".
        assertEquals("你好 & bye", message.getPreview());
        assertTrue(message.hasAttachments());
        // Index 1 of the outer multipart is the attachment; index 0 is the alternative part.
        MailPart attachment = ((Multipart) message.getBody()).getBodyPart(1);
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff},
                MimeUtil.readAll(attachment.getBody().getInputStream()));

        // unchanged, the message is written byte for byte as read
        assertArrayEquals(original, write(message));

        // a changed header is encoded again and reads back the same
        message.setSubject("新主题");
        // After setSubject the message is written and parsed again, and the other parts must
        // survive the rewrite.
        MimeMessage reread = parse(write(message));
        assertEquals("新主题", reread.getSubject());
        assertEquals("<p>你好 &amp; bye</p>", reread.getHtml());
    }

    @Test
    public void aPreambleInUtf8OrGbkIsWrittenBackByteForByte() throws Exception {
        // The preamble word is cut out and replaced by mixed UTF-8 and GBK bytes, while the rest
        // of the message stays unchanged.
        int preamble = MESSAGE.indexOf("preamble");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(MESSAGE.substring(0, preamble).getBytes(StandardCharsets.US_ASCII));
        data.write("前言 ".getBytes(StandardCharsets.UTF_8));
        data.write(new byte[] {(byte) 0xc7, (byte) 0xb0, (byte) 0xd1, (byte) 0xd4}); // 前言 in GBK
        data.write(MESSAGE.substring(preamble + "preamble".length()).getBytes(StandardCharsets.US_ASCII));
        byte[] original = data.toByteArray();
        // The bytes must come back unchanged, so the preamble cannot be decoded and re-encoded
        // with any one charset.
        assertArrayEquals(original, write(parse(original)));
    }

    @Test
    public void newTextMessageRoundTrip() throws Exception {
        MimeMessage message = new MimeMessage();
        message.setFrom(new EmailAddress("me@example.com", "我"));
        message.setRecipients(RecipientType.TO, new EmailAddress[] {new EmailAddress("you@example.com", null)});
        message.setBody(new TextBody("第一行\n<二>"));

        MimeMessage reread = parse(write(message));
        assertEquals("我", reread.getFrom()[0].getPersonal());
        // A new body with non-ASCII text is written quoted-printable.
        assertEquals("quoted-printable", reread.getFirstHeader("Content-Transfer-Encoding"));
        // Newlines become "<br/>" and angle brackets are escaped when the HTML view is made from
        // plain text.
        assertEquals("第一行<br/>&lt;二&gt;", reread.getHtml());
    }

    @Test
    public void addressesPackAndUnpack() {
        EmailAddress[] addresses = {
                new EmailAddress("jd@example.com", "Doe, \"JD\" John"),
                new EmailAddress("plain@example.com", null)};
        EmailAddress[] unpacked = EmailAddress.unpack(EmailAddress.pack(addresses));
        assertArrayEquals(addresses, unpacked);
        // Unpacking null gives an empty array, not null.
        assertEquals(0, EmailAddress.unpack(null).length);
    }

    @Test
    public void multipartWithoutItsBoundaryFails() throws Exception {
        // A multipart declares boundary xyz, but the body never contains it, so parsing throws
        // MessagingException.
        String broken = "Content-Type: multipart/mixed; boundary=xyz\r\n\r\nno parts here\r\n";
        try {
            parse(broken.getBytes(StandardCharsets.US_ASCII));
            fail("a multipart body without its boundary must not parse");
        } catch (MessagingException expected) {
            // EmailSyncParser.parseEncodedBody turns this into an IOException for its caller
        }
    }
}

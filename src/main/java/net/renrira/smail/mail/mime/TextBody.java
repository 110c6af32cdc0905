package net.renrira.smail.mail.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.renrira.smail.mail.DataSource;

/**
 * A text body, written as UTF-8 with CRLF line breaks in its transfer encoding
 * (quoted-printable unless set otherwise).
 */
public class TextBody implements DataSource, TextContent {
    private String text;
    private String encoding = "quoted-printable";
    private Integer composedMessageLength;
    private Integer composedMessageOffset;

    public TextBody(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    /**
     * "7bit", "8bit", "quoted-printable" or "base64".
     */
    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Length of the text the user wrote, for a reply or forward whose text also holds the
     * quoted message.
     */
    public void setComposedMessageLength(Integer composedMessageLength) {
        this.composedMessageLength = composedMessageLength;
    }

    /**
     * Offset of the text the user wrote in the whole text.
     */
    public void setComposedMessageOffset(Integer composedMessageOffset) {
        this.composedMessageOffset = composedMessageOffset;
    }

    /**
     * The UTF-8 bytes of the text, not transfer-encoded.
     */
    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        if (text == null) {
            return;
        }
        OutputStream encoder = MimeUtil.encoderFor(out, encoding);
        // text goes out with CRLF line breaks, its canonical form
        encoder.write(text.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        encoder.close();
    }
}

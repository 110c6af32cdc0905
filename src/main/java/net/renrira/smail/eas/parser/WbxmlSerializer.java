package net.renrira.smail.eas.parser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a WBXML document for an ActiveSync request: WBXML 1.3, unknown public id, UTF-8, no
 * string table. Tags are numbered as in WbxmlParser (page * 64 + id); an element closed without
 * content is written as an empty tag.
 */
public class WbxmlSerializer {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int page;
    /** A start tag not yet written: whether it has content is known at the next call. */
    private int pendingTag = -1;
    /** Elements started and not yet ended. */
    private int depth;

    public WbxmlSerializer() {
        out.write(0x03); // version 1.3
        out.write(0x01); // unknown public id
        out.write(0x6A); // UTF-8
        out.write(0x00); // empty string table
    }

    private void writeTag(int tag, boolean content) {
        int tagPage = tag >> 6;
        if (tagPage != page) {
            out.write(0x00);
            out.write(tagPage);
            page = tagPage;
        }
        out.write((tag & 0x3F) | (content ? 0x40 : 0));
    }

    private void flush() {
        if (pendingTag != -1) {
            writeTag(pendingTag, true);
            pendingTag = -1;
        }
    }

    public WbxmlSerializer start(int tag) {
        flush();
        pendingTag = tag;
        depth++;
        return this;
    }

    public WbxmlSerializer end() {
        depth--;
        if (pendingTag != -1) {
            writeTag(pendingTag, false);
            pendingTag = -1;
        } else {
            out.write(0x01);
        }
        return this;
    }

    /** Inline string content. */
    public WbxmlSerializer text(String text) {
        flush();
        out.write(0x03);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        out.write(0x00);
        return this;
    }

    /** Opaque content, e.g. a whole MIME message. */
    public WbxmlSerializer opaque(byte[] data) {
        flush();
        out.write(0xC3);
        writeMultiByteInt(data.length);
        out.write(data, 0, data.length);
        return this;
    }

    /** An element holding the text. */
    public WbxmlSerializer data(int tag, String value) {
        return start(tag).text(value).end();
    }

    /** An empty element. */
    public WbxmlSerializer tag(int tag) {
        return start(tag).end();
    }

    private void writeMultiByteInt(int value) {
        byte[] buffer = new byte[5];
        int index = buffer.length;
        do {
            buffer[--index] = (byte) ((value & 0x7F) | (index == buffer.length - 1 ? 0 : 0x80));
            value >>>= 7;
        } while (value != 0);
        out.write(buffer, index, buffer.length - index);
    }

    /** The document; every started element must have been ended. */
    public byte[] toByteArray() {
        if (depth != 0) {
            throw new IllegalStateException(depth + " elements not ended");
        }
        return out.toByteArray();
    }
}

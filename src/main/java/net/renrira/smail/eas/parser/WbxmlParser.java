package net.renrira.smail.eas.parser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.renrira.smail.helper.Logger;
import net.renrira.smail.mail.MessagingException;

/**
 * Reads a WBXML document (version, public id, charset, string table, then tokens) as ActiveSync
 * sends it. A tag is known by its code page and id as page * 64 + id, e.g. 5 for Sync/Sync and
 * 470 for FolderHierarchy/FolderSync. Subclasses walk the elements with nextTag and read each one
 * with readString, readInt, getStream or skip.
 */
public abstract class WbxmlParser {
    /** nextTag's answer when the element it was given, or the document, has ended. */
    public static final int END = 3;

    private static final int SWITCH_PAGE = 0x00;
    private static final int END_TOKEN = 0x01;
    private static final int ENTITY = 0x02;
    private static final int STR_I = 0x03;
    private static final int STR_T = 0x83;
    private static final int OPAQUE = 0xC3;

    private static final int START = 2;
    private static final int TEXT = 4;
    private static final int DONE = 1;

    private final InputStream in;
    private boolean started;
    private byte[] stringTable = new byte[0];
    private int page;
    /** The open elements that have content. */
    private int[] stack = new int[32];
    private int depth;
    /** An element without content: its end comes with the next token. */
    private int pendingEnd = -1;
    private int peeked = -1;
    /** The element whose end was read last. */
    private int endedTag;
    private final StringBuilder text = new StringBuilder();

    /** The element of the last start tag nextTag returned. */
    protected int tag;

    public WbxmlParser(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the whole response.
     *
     * @return whether the server has more to send (a further request is needed)
     */
    public abstract boolean parseResponse() throws IOException, SyncException, MessagingException;

    protected void log(String str) {
        Logger.debug("WbxmlParser", str);
    }

    private int read() throws IOException {
        if (peeked != -1) {
            int b = peeked;
            peeked = -1;
            return b;
        }
        return in.read();
    }

    private int readByte() throws IOException {
        int b = read();
        if (b == -1) {
            throw new EOFException("WBXML ends early");
        }
        return b;
    }

    private int readMultiByteInt() throws IOException {
        int value = 0;
        int b;
        do {
            b = readByte();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private byte[] readInlineBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != 0) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private void readHeader() throws IOException {
        started = true;
        readByte(); // version
        if (readMultiByteInt() == 0) {
            readMultiByteInt(); // public id as an index into the string table
        }
        readMultiByteInt(); // charset; ActiveSync always uses UTF-8
        stringTable = new byte[readMultiByteInt()];
        int offset = 0;
        while (offset < stringTable.length) {
            int count = in.read(stringTable, offset, stringTable.length - offset);
            if (count < 0) {
                throw new EOFException("WBXML string table ends early");
            }
            offset += count;
        }
    }

    private String tableString(int offset) throws IOException {
        if (offset > stringTable.length) {
            throw new EasParserException(this, "Bad string table offset " + offset);
        }
        int end = offset;
        while (end < stringTable.length && stringTable[end] != 0) {
            end++;
        }
        return new String(stringTable, offset, end - offset, StandardCharsets.UTF_8);
    }

    /**
     * The next token: START (sets tag), END (sets endedTag), TEXT (into text) or DONE at the end
     * of the stream.
     */
    private int nextToken() throws IOException {
        if (!started) {
            readHeader();
        }
        if (pendingEnd != -1) {
            endedTag = pendingEnd;
            pendingEnd = -1;
            return END;
        }
        while (true) {
            int b = read();
            switch (b) {
                case -1:
                    return DONE;
                case SWITCH_PAGE:
                    page = readByte();
                    break;
                case END_TOKEN:
                    if (depth == 0) {
                        throw new EasParserException(this, "END without an open element");
                    }
                    endedTag = stack[--depth];
                    return END;
                case ENTITY:
                    text.appendCodePoint(readMultiByteInt());
                    return TEXT;
                case STR_I:
                    text.append(new String(readInlineBytes(), StandardCharsets.UTF_8));
                    return TEXT;
                case STR_T:
                    text.append(tableString(readMultiByteInt()));
                    return TEXT;
                case OPAQUE:
                    byte[] data = new byte[readMultiByteInt()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) readByte();
                    }
                    text.append(new String(data, StandardCharsets.UTF_8));
                    return TEXT;
                default:
                    if ((b & 0x80) != 0 || (b & 0x3F) < 5) {
                        throw new EasParserException(this, "Unsupported WBXML token " + b);
                    }
                    tag = (page << 6) | (b & 0x3F);
                    if ((b & 0x40) != 0) {
                        if (depth == stack.length) {
                            int[] larger = new int[depth * 2];
                            System.arraycopy(stack, 0, larger, 0, depth);
                            stack = larger;
                        }
                        stack[depth++] = tag;
                    } else {
                        pendingEnd = tag;
                    }
                    return START;
            }
        }
    }

    /**
     * Moves to the next start tag inside the element endTag and returns it (also in tag). Returns
     * END when endTag ends, or, for endTag 0, when the document ends.
     */
    public int nextTag(int endTag) throws IOException {
        while (true) {
            text.setLength(0);
            int type = nextToken();
            if (type == START) {
                return tag;
            }
            if (type == DONE || (type == END && endTag != 0 && endedTag == endTag)) {
                return END;
            }
        }
    }

    /** Reads the text of the current element to its end; "" when it has none. */
    public String readString() throws IOException {
        int level = depth;
        if (pendingEnd != -1) {
            pendingEnd = -1;
            return "";
        }
        StringBuilder value = new StringBuilder();
        while (true) {
            text.setLength(0);
            int type = nextToken();
            if (type == TEXT) {
                value.append(text);
            } else if (type == START) {
                skip();
            } else if (type == DONE) {
                throw new EOFException("WBXML ends inside an element");
            } else if (depth < level) {
                return value.toString();
            }
        }
    }

    /** The current element's text as a number; 0 when it is empty. */
    public int readInt() throws IOException {
        String value = readString().trim();
        if (value.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new EasParserException(this, "Not a number: " + value);
        }
    }

    /** Skips the current element with everything in it. */
    public void skip() throws IOException {
        int level = depth;
        if (pendingEnd != -1) {
            pendingEnd = -1;
            return;
        }
        while (depth >= level) {
            text.setLength(0);
            int type = nextToken();
            if (type == DONE) {
                throw new EOFException("WBXML ends inside an element");
            }
        }
    }

    /**
     * The content of the current element (inline string or opaque data) as a stream, read
     * straight from the response without holding it in memory. Reading it to its end leaves the
     * parser before the element's end.
     */
    public InputStream getStream() throws IOException {
        if (pendingEnd != -1) {
            return new java.io.ByteArrayInputStream(new byte[0]);
        }
        final int kind = readByte();
        final int length;
        if (kind == OPAQUE) {
            length = readMultiByteInt();
        } else if (kind == STR_I) {
            length = -1;
        } else {
            peeked = kind;
            return new java.io.ByteArrayInputStream(new byte[0]);
        }
        return new InputStream() {
            private int remaining = length;
            private boolean finished = length == 0;

            @Override
            public int read() throws IOException {
                if (finished) {
                    return -1;
                }
                int b = readByte();
                if (length < 0 && b == 0) {
                    finished = true;
                    return -1;
                }
                if (length >= 0 && --remaining == 0) {
                    finished = true;
                }
                return b;
            }
        };
    }
}

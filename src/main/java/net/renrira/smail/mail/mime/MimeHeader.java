package net.renrira.smail.mail.mime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The header fields of a message or body part, in order. Values are kept as read (unfolded)
 * or as set; they are encoded when written.
 */
final class MimeHeader {

    private static final class Field {
        final String name;
        final String value;

        Field(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final List<Field> fields = new ArrayList<Field>();

    /**
     * Adds the field of one raw header line ("Name: value", folded lines included). A line
     * without a colon is not a field and is skipped.
     */
    void addRaw(byte[] line) {
        String text = MimeUtility.decodeHeaderBytes(line);
        int colon = text.indexOf(':');
        if (colon <= 0) {
            return;
        }
        String value = MimeUtility.unfold(text.substring(colon + 1));
        int start = 0;
        while (start < value.length() && (value.charAt(start) == ' ' || value.charAt(start) == '\t')) {
            start++;
        }
        fields.add(new Field(text.substring(0, colon).trim(), value.substring(start)));
    }

    void add(String name, String value) {
        fields.add(new Field(name, value));
    }

    void set(String name, String value) {
        remove(name);
        if (value != null) {
            add(name, value);
        }
    }

    void remove(String name) {
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).name.equalsIgnoreCase(name)) {
                fields.remove(i);
            }
        }
    }

    String[] get(String name) {
        List<String> values = new ArrayList<String>();
        for (Field field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                values.add(field.value);
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    String getFirst(String name) {
        for (Field field : fields) {
            if (field.name.equalsIgnoreCase(name)) {
                return field.value;
            }
        }
        return null;
    }

    Set<String> getNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (Field field : fields) {
            names.add(field.name);
        }
        return names;
    }

    /**
     * The fields formatted for writing, one line each (folded where long) without the final
     * CRLF.
     */
    List<byte[]> getLines() {
        List<byte[]> lines = new ArrayList<byte[]>(fields.size());
        for (Field field : fields) {
            String line = field.name + ": " + MimeUtility.foldAndEncode(field.name, field.value);
            lines.add(line.getBytes(StandardCharsets.US_ASCII));
        }
        return lines;
    }
}

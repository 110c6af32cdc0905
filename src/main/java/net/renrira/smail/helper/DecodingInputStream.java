package net.renrira.smail.helper;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.InputStream;

/**
 * Decodes Base64 text (line breaks allowed) as it is read, e.g. attachment data that ActiveSync
 * sends inline.
 */
public class DecodingInputStream extends Base64InputStream {
    public DecodingInputStream(InputStream in) {
        super(in, Base64.DEFAULT);
    }
}

/*
 * Stand-in for Facebook Conceal's obfuscated native crypto library loader (com.facebook.crypto.d.c),
 * whose native code cannot load on the JVM. Here the cipher comes from the JDK: the library counts
 * as loaded when the JDK provides AES/GCM.
 */
package com.facebook.crypto.d;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public class c {

    private Boolean loaded;

    /** True when the cipher the streams use is available. */
    public synchronized boolean load() {
        if (loaded == null) {
            try {
                Cipher.getInstance("AES/GCM/NoPadding");
                loaded = Boolean.TRUE;
            } catch (GeneralSecurityException e) {
                loaded = Boolean.FALSE;
            }
        }
        return loaded;
    }
}

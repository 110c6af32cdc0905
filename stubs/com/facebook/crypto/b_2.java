/*
 * Stand-in for Facebook Conceal's obfuscated Crypto class (com.facebook.crypto.b_2), whose native
 * cipher cannot load on the JVM. Streams are AES-128-GCM from the JDK, with the key chain's key and
 * the entity as associated data. Layout: version byte, cipher id byte, 12-byte IV, ciphertext, 16-byte
 * tag. A wrong entity, key or a changed byte fails when the end of the stream is read.
 */
package com.facebook.crypto;

import com.facebook.crypto.b.e;
import com.facebook.crypto.d.c;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class b_2 {

    private static final byte VERSION = 1;
    private static final byte CIPHER_ID = 1;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final e keyChain;
    private final c nativeLibrary;

    public b_2(e keyChain, c nativeLibrary) {
        this.keyChain = keyChain;
        this.nativeLibrary = nativeLibrary;
    }

    /** True when the cipher can be used. */
    public boolean a() {
        return nativeLibrary.load();
    }

    /** Encrypts what is written to the returned stream into out; close it to write the tag. */
    public OutputStream a(OutputStream out, c_2 entity) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv, entity);
        out.write(VERSION);
        out.write(CIPHER_ID);
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    /** Decrypts in; reading to the end checks the tag and throws IOException on a mismatch. */
    public InputStream a(InputStream in, c_2 entity) throws IOException {
        int version = in.read();
        int cipherId = in.read();
        if (version != VERSION || cipherId != CIPHER_ID) {
            throw new IOException("Unknown cipher header: " + version + "/" + cipherId);
        }
        byte[] iv = new byte[IV_LENGTH];
        int read = 0;
        while (read < IV_LENGTH) {
            int n = in.read(iv, read, IV_LENGTH - read);
            if (n < 0) {
                throw new IOException("Truncated cipher header");
            }
            read += n;
        }
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }

    private Cipher cipher(int mode, byte[] iv, c_2 entity) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.cipherKey(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(entity.bytes());
            return cipher;
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }
}

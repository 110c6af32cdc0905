/*
 * Stand-in for Facebook Conceal's obfuscated Entity class (com.facebook.crypto.c_2), part of a
 * library that cannot load on the JVM. The entity name is bound to the ciphertext as associated data.
 */
package com.facebook.crypto;

import java.nio.charset.StandardCharsets;

public class c_2 {

    private final String name;

    public c_2(String name) {
        this.name = name;
    }

    byte[] bytes() {
        return name.getBytes(StandardCharsets.UTF_8);
    }
}

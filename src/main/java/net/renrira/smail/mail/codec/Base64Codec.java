package net.renrira.smail.mail.codec;

import java.util.Base64;

/**
 * Base64 without line breaks, as SASL exchanges use it.
 */
public class Base64Codec
{
    public static byte[] encodeBase64(byte[] data)
    {
        return Base64.getEncoder().encode(data);
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decodeBase64(byte[] data)
    {
        return Base64.getMimeDecoder().decode(data);
    }
}

package net.renrira.smail.mail.codec;

import net.renrira.smail.api.ServerApi;

/**
 * Lower-case hex text of bytes.
 */
public class HexCodec
{
    public static char[] encodeHex(byte[] data)
    {
        return ServerApi.toHex(data).toCharArray();
    }
}

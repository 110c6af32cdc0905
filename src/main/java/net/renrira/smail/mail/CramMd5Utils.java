package net.renrira.smail.mail;

import java.security.MessageDigest;

import net.renrira.smail.mail.codec.Base64Codec;
import net.renrira.smail.mail.codec.HexCodec;

/**
 * Computes CRAM-MD5 authentication responses.
 */
public class CramMd5Utils
{
    private static final String US_ASCII_CHARSET = "US-ASCII";


    public static String computeCramMd5(String username, String password, String bCramString)
    {
        try
        {
            byte[] bComputedCramString = computeCramMd5(username, password, bCramString.getBytes(US_ASCII_CHARSET));
            return new String(bComputedCramString, US_ASCII_CHARSET);
        }
        catch (AuthException e)
        {
            throw rethrow(e);
        }
        catch (Exception e)
        {
            throw rethrow(new AuthException("This shouldn't happen", e));
        }
    }

    /**
     * Builds the base64-encoded CRAM-MD5 response to a base64-encoded server challenge.
     *
     * @param username
     * @param password
     * @param challenge
     * @return
     * @throws AuthException
     */
    public static byte[] computeCramMd5(String username, String password, byte[] challenge)throws AuthException
    {
        // CRAM-MD5 challenge from server.
        byte[] base64DecodedChallenge;

        // Password buffer for computing CRAM-MD5 response.
        byte[] passwordBufferForCramMd5;

        // ipad buffer as used in HMAC algorithm.
        byte[] ipadBuffer;


        // digest holds the intermediate result.
        byte[] digest;

        // response holds the final base64-encoded result.
        byte[] response;
        try
        {
            // Decode BASE64 encoded challenge.
            base64DecodedChallenge = Base64Codec.decodeBase64(challenge);

            // Convert password string into byte array.
            passwordBufferForCramMd5 = password.getBytes(US_ASCII_CHARSET);

            // Create MessageDigest object.
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // Keys longer than the 64-byte block are hashed first.
            if (passwordBufferForCramMd5.length > 64)
            {
                // Get MD5 hash of the password and save into password buffer.
                passwordBufferForCramMd5 = md5.digest(passwordBufferForCramMd5);
            }

            // Prepare ipad buffer
            ipadBuffer = new byte[64];

            // opad buffer
            byte[] opadBuffer = new byte[64];

            // Copy the password into ipad buffer.
            System.arraycopy(passwordBufferForCramMd5, 0, ipadBuffer, 0, passwordBufferForCramMd5.length);

            // Copy the password into opad buffer.
            System.arraycopy(passwordBufferForCramMd5, 0, opadBuffer, 0, passwordBufferForCramMd5.length);





            // XOR        0x36 with ipad buffer.
            for (int i = 0; i < ipadBuffer.length; i++)
            {
                ipadBuffer[i] ^= 0x36;
            }

            // XOR 0x5c with opad buffer.
            for (int i = 0; i < opadBuffer.length; i++)
            {
                opadBuffer[i] ^= 0x5c;
            }

            // Feed the ipad buffer into the MD5 digest.
            md5.update(ipadBuffer);

            // Digest with the server challenge.
            digest = md5.digest(base64DecodedChallenge);

            // Append opad buffer to existing digest.
            md5.update(opadBuffer);

            // Get the MD5 hash of opadhash||MD5(ipad||challenge)
            digest = md5.digest(digest);

            String result = username + " " + new String(HexCodec.encodeHex(digest));


            // Encode it into byte stream using base64.
            response = Base64Codec.encodeBase64(result.getBytes(US_ASCII_CHARSET));

        } catch (Exception e)
        {
            throw new AuthException("Something went wrong during CRAM-MD5 computation", e);
        }
        return response;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

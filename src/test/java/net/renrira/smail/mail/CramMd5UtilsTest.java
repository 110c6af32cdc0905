/*
 * Checks CramMd5Utils.computeCramMd5 against a fixed known answer and against a response built
 * independently with the JDK's HmacMD5, using a password longer than the 64-byte block.
 */
package net.renrira.smail.mail;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CramMd5UtilsTest {

	@Test
	public void responseIsTheUserAndTheHmacMd5OfTheChallenge() throws Exception {
		// RFC 2195, section 2
		assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw", CramMd5Utils.computeCramMd5("tim",
				"tanstaaftanstaaf", "PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+"));

		// A key longer than the 64-byte block is hashed first (RFC 2104).
		String password = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-secret";
		String challenge = "<1.2@imap.example.com>";
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.US_ASCII), "HmacMD5"));
		StringBuilder hex = new StringBuilder("amy ");
		// The masking turns each signed byte into 0–255, so it prints as exactly two lowercase hex
		// digits, for example -1 → 255 → "ff".
		for (byte b : mac.doFinal(challenge.getBytes(StandardCharsets.US_ASCII))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		// The expected answer is the Base64 of "amy " plus the hex digest; the challenge goes in
		// Base64-encoded, so computeCramMd5 must decode it before hashing.
		assertEquals(Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.US_ASCII)),
				CramMd5Utils.computeCramMd5("amy", password,
						Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.US_ASCII))));
	}
}

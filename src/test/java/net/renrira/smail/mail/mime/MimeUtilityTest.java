/*
 * Checks MimeUtility's header parameter reading and its MIME type wildcard matching. The parameter
 * cases cover unquoting, case-insensitive names, encoded words and split, percent-encoded names.
 * The matching cases cover case, wildcards and null input.
 */
package net.renrira.smail.mail.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MimeUtilityTest {

	@Test
	public void headerParametersAreUnquotedAndDecoded() {
		// A folded header with a quoted value that holds ";" and escaped quotes, and a parameter
		// name in upper case.
		String type = "text/plain;\r\n charset=\"UTF-8\"; NAME=\"a;b \\\"c\\\".txt\"";
		// A null name returns the value before the first ";".
		assertEquals("text/plain", MimeUtility.getHeaderParameter(type, null));
		assertEquals("UTF-8", MimeUtility.getHeaderParameter(type, "charset"));
		// The lookup ignores case, and the quotes and backslashes are removed while the inner ";"
		// stays in the value.
		assertEquals("a;b \"c\".txt", MimeUtility.getHeaderParameter(type, "name"));
		// A missing parameter and a null header both give null.
		assertNull(MimeUtility.getHeaderParameter(type, "format"));
		assertNull(MimeUtility.getHeaderParameter(null, "name"));
		assertEquals("文件.txt", MimeUtility.getHeaderParameter(
				"attachment; filename=\"=?UTF-8?B?5paH5Lu2LnR4dA==?=\"", "filename"));
		// Numbered starred segments start with a charset prefix and are percent-decoded and
		// joined; "+" stays a literal plus.
		assertEquals("文件 1+1.txt", MimeUtility.getHeaderParameter(
				"attachment; filename*0*=UTF-8''%E6%96%87; filename*1*=%E4%BB%B6%201+1.txt", "filename"));
		// A UTF-8 sequence split across segments is joined before decoding, and the unstarred
		// segment 2 is taken literally, so "100%" keeps its "%".
		assertEquals("文件100%.txt", MimeUtility.getHeaderParameter(
				"attachment; filename*0*=UTF-8''%E6%96; filename*1*=%87%E4%BB%B6; filename*2=\"100%.txt\"", "filename"));
	}

	@Test
	public void mimeTypesMatchWildcardsIgnoringCase() {
		// Matching ignores case, and "*" matches any run of characters, also inside the subtype as
		// in "*excel".
		assertTrue(MimeUtility.mimeTypeMatches("IMAGE/PNG", "image/*"));
		assertTrue(MimeUtility.mimeTypeMatches("application/vnd.ms-excel", "application/*excel"));
		assertTrue(MimeUtility.mimeTypeMatches("text/plain", "*/*"));
		assertFalse(MimeUtility.mimeTypeMatches("image/png", "image/jp*"));
		// "." in the type does not match "+" in the pattern, and a null type never matches.
		assertFalse(MimeUtility.mimeTypeMatches("application/x.y", "application/x+y"));
		assertFalse(MimeUtility.mimeTypeMatches(null, "*/*"));
		// mimeTypeMatchesAny is true when any one pattern matches.
		assertTrue(MimeUtility.mimeTypeMatchesAny("text/html", new String[] {"image/*", "text/*"}));
		assertFalse(MimeUtility.mimeTypeMatchesAny("video/mp4", new String[] {"image/*", "text/*"}));
	}
}

package net.renrira.smail.helper;

import android.text.TextUtils;

import net.renrira.smail.mail.EmailAddress;

/**
 * The letter that a contact's avatar shows.
 */
public class AvatarTextHelper {

    /**
     * The first letter or digit of the name (else of the address), in upper case; null for a null
     * address or when the text starts with something else.
     */
    public static String initialOf(EmailAddress address) {
        if (address == null) {
            return null;
        }
        String text = TextUtils.isEmpty(address.getPersonal()) ? address.getAddress() : address.getPersonal().trim();
        if (TextUtils.isEmpty(text) || !Character.isLetterOrDigit(text.charAt(0))) {
            return null;
        }
        return String.valueOf(Character.toUpperCase(text.charAt(0)));
    }

    /** True when the first character is a full-width one (Chinese, Japanese, Korean). */
    public static boolean isWide(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(0));
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL
                || Character.UnicodeBlock.of(text.charAt(0)) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }
}

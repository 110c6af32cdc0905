package net.renrira.smail.helper;

import java.util.regex.Pattern;

/**
 * Password rules of the IBC password dialogs.
 */
public class PasswordRules {
    /** Letters and digits both, visible ASCII characters only; the length is checked apart. */
    public static final Pattern passwordPattern = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])[\\x21-\\x7E]+$");
    /**
     * A lower-case server URI whose user name has a Windows domain in front ("domain\\user", the
     * backslash encoded once or twice).
     */
    public static final Pattern DOMAIN_PATTERN = Pattern.compile("^[a-z0-9+]+://[^:@/]*%(25)?5c[^@/]*@.*$");
}

/*
 * Gathers shared constants and global static logging switches for the protocol layer, along with a
 * few static helpers. parseProtocolVersion maps exact version strings to numbers, setLogFlags
 * turns a bitmask into the logging booleans, collectionClassName maps an item type to a class
 * name, and isBlankOrZero tests keys. The logging booleans are public mutable statics, so any
 * caller can change them, and every reader shares them.
 */
package net.renrira.smail.mail.eas;

import net.renrira.smail.helper.Logger;

public class EasConstants {
    public static final String codeFour = "4";
    public static final String codeFive = "5";
    public static final String codeSix = "6";
    public static final String codeSeven = "7";
    public static final String codeOne = "1";
    public static final String codeTwo = "2";
    public static final String codeThree = "3";
    public static final String codeFourAlt = "4";
    public static final String codeZero = "0";
    public static final String codeTwoAlt = "2";
    public static final int flagOne = 1;
    public static final int flagTwo = 2;
    public static final int flagThree = 3;
    public static final int flagFour = 4;
    public static final int flagFive = 5;
    public static final int flagSix = 6;
    public final static int flagEight = 8;
    public final static int flagNine = 9;
    public final static int flagTwelve = 12;
    public final static int flagThirteen = 13;
    public final static int flagFourteen = 14;
    public final static String sizeLimitDefault = "200000";
    public final static String typeSeven = "7";
    public static final int flagOneAlt = 1;
    public static final int flagNineAlt = 9;
    public static final int flagSixteen = 16;
    public static final String exchangeProtocolName = "Exchange";
    public static final String autodiscoverErrorCodeKey = "autodiscover_error_code";
    public static final String autodiscoverHostAuthKey = "autodiscover_host_auth";
    public static final String validateResultCodeKey = "validate_result_code";
    public static final String validatePolicySetKey = "validate_policy_set";
    public static final String validateErrorMessageKey = "validate_error_message";
    public static final String validateUnsupportedPoliciesKey = "validate_unsupported_policies";
    public static final String validateProtocolVersionKey = "validate_protocol_version";
    public static final String validateRedirectAddressKey = "validate_redirect_address";
    public static final String protocolVersion03 = "0.3";
    /**
     * Bit values that setLogFlags tests independently, so they can be combined, e.g. 5 selects
     * user and file logging.
     */
    public static final int flagUserLog = 1;
    public static final int flagParserLog = 2;
    public static final int flagFileLog = 4;
    public static final String protocolVersion20 = "EAS-2.0";
    public static final String easPrefix = "__eas";

    /**
     * Each string here is paired with the number parseProtocolVersion returns for it.
     */
    public static final String versionTwoFive = "2.5";
    public static final double versionTwoFiveNum = 2.5;
    public static final String versionTwelve = "12.0";
    public static final double versionTwelveNum = 12.0;
    public static final String versionTwelveOne = "12.1";
    public static final double versionTwelveOneNum = 12.1;
    public static final String versionFourteen = "14.0";
    public static final double versionFourteenNum = 14.0;
    public static final String versionFourteenOne = "14.1";
    public static final double versionFourteenOneNum = 14.1;

    public static final String versionTwoFiveStr = "2.5";
    public static final String zeroStr = "0";
    public static final String oneStr = "1";
    public static final String twoStr = "2";
    public static final String threeStr = "3";
    public static boolean logEnabled = false;
    /**
     * When true, setLogFlags leaves all logging booleans untouched.
     */
    public static boolean logConfigured = false;
    public static boolean userLogging = false;
    public static boolean parserLogging = false;
    public static boolean fileLogging = false;

    /**
     * Matches exact strings only: "12.1" gives 12.1, while "14", " 2.5" or null match nothing and
     * throw IllegalArgumentException.
     */
    public static Double parseProtocolVersion(String str) {
        if (versionTwoFive.equals(str)) {
            return versionTwoFiveNum;
        } else if (versionTwelve.equals(str)) {
            return versionTwelveNum;
        } else if (versionTwelveOne.equals(str)) {
            return versionTwelveOneNum;
        } else if (versionFourteen.equals(str)) {
            return versionFourteenNum;
        } else if (versionFourteenOne.equals(str)) {
            return versionFourteenOneNum;
        }

        throw new IllegalArgumentException("illegal protocol version");
    }

    /**
     * E.g. flags 2 sets parserLogging and forces userLogging; flags 0 clears all three; flags 7
     * sets all three.
     */
    public static void setLogFlags(int flags) {
        if (!logConfigured) {
            userLogging = (flags & flagUserLog) != 0;
            parserLogging = (flags & flagParserLog) != 0;
            fileLogging = (flags & flagFileLog) != 0;

            // Parser or file logging always implies user logging.
            if (fileLogging || parserLogging) {
                userLogging = true;
            }

            Logger.debug("Eas Debug", "Logging: " + (userLogging ? "User " : "") + (parserLogging ? "Parser " : "") +
                    (fileLogging ? "File" : ""));
        }
    }

    /**
     * Type 65 gives "Calendar", 66 gives "Contacts", and any other value, 0 included, falls
     * through to "Email".
     */
    public static String collectionClassName(int itemType) {
        switch (itemType) {
            case 65:
                return "Calendar";
            case 66:
                return "Contacts";
        }

        return "Email";
    }

    /**
     * True for null, "" or "0"; false for " " or "00", which are not trimmed or parsed.
     */
    public static boolean isBlankOrZero(String sourceKey) {
        return sourceKey == null || sourceKey.isEmpty() || sourceKey.equals(zeroStr);
    }
}

package net.renrira.smail.eas.parser;

/**
 * The status values (101 and up) that any ActiveSync command may answer with.
 */
public class CommandStatus {

    /** The request or the account can't be served; sending it again won't help. */
    public static boolean isUnrecoverable(int status) {
        return (status >= 101 && status <= 109) || status == 123 || status == 124 || status == 125
                || status == 127 || status == 128 || status == 137 || status == 138 || status == 140
                || status == 141 || status == 145 || status == 177;
    }

    /** The user or the device is refused, including a device that must be provisioned first. */
    public static boolean isDeniedAccess(int status) {
        return status == 112 || status == 126 || status == 129 || status == 130 || status == 131
                || isNeedsProvisioning(status);
    }

    /** Device not provisioned, policy refresh, invalid policy key: a Provision is needed. */
    public static boolean isNeedsProvisioning(int status) {
        return status >= 142 && status <= 144;
    }

    /** The server lost or can't use the sync state; syncing again from key "0" mends it. */
    public static boolean isSyncKeyError(int status) {
        return status == 132 || (status >= 134 && status <= 136);
    }
}

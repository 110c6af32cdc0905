package net.renrira.smail.helper;

import android.content.Context;

import net.renrira.smail.Account;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailMessage;

/**
 * Turns a message's addresses into the names the lists and the reader show.
 */
public class AddressFormatter {
    private static AddressFormatter instance;
    private Context context;

    public static synchronized AddressFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new AddressFormatter();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /** True when every one of the addresses is in the phone's address book. */
    public boolean isContact(Account account, EmailAddress[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return false;
        }
        AddressBookHelper addressBook = AddressBookHelper.create(context);
        for (EmailAddress address : addresses) {
            if (!addressBook.hasEmail(address.getAddress())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A flag is read from the message, or without one from the comma-joined flag names of the
     * message list's cursor.
     */
    private static boolean isSet(String flags, MailMessage message, Flag flag) {
        if (message != null) {
            return message.isSet(flag);
        }
        return flags != null && ("," + flags + ",").contains("," + flag.name() + ",");
    }

    /** The outcome of verifying: CHECK_SUCCESS, CHECK_FAIL, or X_SMIME_SIGNED while not tried. */
    public Flag getSignatureState(String flags, MailMessage message) {
        if (isSet(flags, message, Flag.X_SMIME_SIGNED_CHECK_FAIL)) {
            return Flag.X_SMIME_SIGNED_CHECK_FAIL;
        }
        if (isSet(flags, message, Flag.X_SMIME_SIGNED_CHECK_SUCCESS)) {
            return Flag.X_SMIME_SIGNED_CHECK_SUCCESS;
        }
        return Flag.X_SMIME_SIGNED;
    }

    /** The outcome of decrypting: CHECK_SUCCESS, CHECK_FAIL, or X_SMIME_ENCRYPTED while not tried. */
    public Flag getEncryptionState(String flags, MailMessage message) {
        if (isSet(flags, message, Flag.X_SMIME_ENCRYPTED_CHECK_FAIL)) {
            return Flag.X_SMIME_ENCRYPTED_CHECK_FAIL;
        }
        if (isSet(flags, message, Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS)) {
            return Flag.X_SMIME_ENCRYPTED_CHECK_SUCCESS;
        }
        return Flag.X_SMIME_ENCRYPTED;
    }

    /** The certificate server's mail with the code that fetches the applied-for certificate. */
    public boolean isWoSignVerificationMail(Account account, String flags) {
        return isSet(flags, null, Flag.X_WOSIGN_VALIDATE);
    }

    /** The IBC server's mail with the code that activates the account's identity. */
    public boolean isIbcVerificationMail(Account account, String flags) {
        return isSet(flags, null, Flag.X_IBC_VALIDATE);
    }

    /**
     * The sender's name, or for mail the account sent itself the recipients' names ("to" is
     * what matters in the sent folder and the outbox).
     */
    public CharSequence getSenderDisplayName(Account account, EmailAddress[] from, EmailAddress[] to) {
        if (account != null && from != null && from.length > 0 && account.isAnIdentity(from[0])
                && to != null && to.length > 0) {
            return EmailAddress.toFriendly(to, null);
        }
        return EmailAddress.toFriendly(from, null);
    }
}

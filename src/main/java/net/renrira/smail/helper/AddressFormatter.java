package net.renrira.smail.helper;

import android.content.Context;

import net.renrira.smail.Account;
import net.renrira.smail.mail.EmailAddress;

/**
 * Turns a message's addresses into the names the lists and the reader show.
 */
public class AddressFormatter {
    private static AddressFormatter instance;

    public static synchronized AddressFormatter getInstance(Context context) {
        if (instance == null) {
            instance = new AddressFormatter();
        }
        return instance;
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

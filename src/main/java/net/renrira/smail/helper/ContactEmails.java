/*
 * Holds a contact name and its email addresses behind a read-only view; changes to the caller's
 * original list still show through.
 */
package net.renrira.smail.helper;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 联系人姓名和多个Email地址
 *
 */
public class ContactEmails implements Serializable {
    private static final long serialVersionUID = 4893328130147843375L;
    public final String name;
    public final List<String> emails;

    public ContactEmails(String name, List<String> emails) {
        this.name = name;
        this.emails = Collections.unmodifiableList(emails);
    }
}

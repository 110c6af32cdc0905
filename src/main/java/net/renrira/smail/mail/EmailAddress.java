package net.renrira.smail.mail;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import net.renrira.smail.helper.AddressBookHelper;
import net.renrira.smail.helper.StringUtils;

/**
 * An e-mail address with an optional personal name. Parsing and RFC 822 / RFC 2047 forms are
 * handed to Jakarta Mail's InternetAddress.
 */
public class EmailAddress implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final EmailAddress[] EMPTY = new EmailAddress[0];

    private String address;
    private String personal;

    public EmailAddress(String address, String personal)
    {
        this(address, personal, false);
    }

    /**
     * With parse set, address may be written like "Name &lt;a@b&gt;": the bare address is taken
     * from it, and its name when personal is empty. Text that does not parse is kept as given.
     */
    public EmailAddress(String address, String personal, boolean parse)
    {
        if (parse && address != null)
        {
            EmailAddress[] parsed = parse(address);
            if (parsed.length > 0)
            {
                address = parsed[0].address;
                if (isEmpty(personal))
                {
                    personal = parsed[0].personal;
                }
            }
        }
        this.address = address;
        this.personal = isEmpty(personal) ? null : personal.trim();
    }

    public EmailAddress(EmailAddress other)
    {
        this.address = other.address;
        this.personal = other.personal;
    }

    public String getAddress()
    {
        return address;
    }

    public String getPersonal()
    {
        return personal;
    }

    /**
     * Parses an address list such as a To header ("A &lt;a@b&gt;, c@d"); encoded words in names
     * are decoded. Null, empty or unparsable text gives an empty array.
     */
    public static EmailAddress[] parse(String addressList)
    {
        if (isEmpty(addressList))
        {
            return EMPTY;
        }
        try
        {
            InternetAddress[] parsed = InternetAddress.parseHeader(addressList, false);
            List<EmailAddress> result = new ArrayList<EmailAddress>(parsed.length);
            for (InternetAddress a : parsed)
            {
                if (!isEmpty(a.getAddress()))
                {
                    result.add(new EmailAddress(a.getAddress(), a.getPersonal()));
                }
            }
            return result.toArray(EMPTY);
        }
        catch (AddressException e)
        {
            return EMPTY;
        }
    }

    /**
     * Packs addresses into one string for storage; unpack gives them back. The packed form is
     * the RFC 822 list with names quoted where needed, so parse reads it too.
     */
    public static String pack(EmailAddress[] addresses)
    {
        return toString(addresses);
    }

    public static EmailAddress[] unpack(String packed)
    {
        return parse(packed);
    }

    /**
     * The RFC 822 list ("a, b") of the addresses in readable form; null for null.
     */
    public static String toString(EmailAddress[] addresses)
    {
        if (addresses == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(addresses[i].toString());
        }
        return sb.toString();
    }

    /**
     * The list for a header field: names outside ASCII become RFC 2047 encoded words.
     */
    public static String toEncodedString(EmailAddress[] addresses)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(addresses[i].toEncodedString());
        }
        return sb.toString();
    }

    /**
     * Names to show for the addresses, joined with ", ": the contact's name from the address
     * book when contacts is given and knows the address, else the personal name, else the
     * address.
     */
    public static CharSequence toFriendly(EmailAddress[] addresses, AddressBookHelper contacts)
    {
        if (addresses == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(addresses[i].toFriendly(contacts));
        }
        return sb.toString();
    }

    public String toFriendly(AddressBookHelper contacts)
    {
        if (contacts != null && address != null)
        {
            String name = contacts.getDisplayNameFor(address);
            if (!isEmpty(name))
            {
                return name;
            }
        }
        return isEmpty(personal) ? address : personal;
    }

    public String toEncodedString()
    {
        return toInternetAddress(true);
    }

    @Override
    public String toString()
    {
        return toInternetAddress(false);
    }

    private String toInternetAddress(boolean encoded)
    {
        if (personal == null)
        {
            return address;
        }
        try
        {
            InternetAddress a = new InternetAddress(address, personal, "UTF-8");
            return encoded ? a.toString() : a.toUnicodeString();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof EmailAddress))
        {
            return false;
        }
        EmailAddress other = (EmailAddress) o;
        return same(address, other.address) && same(personal, other.personal);
    }

    @Override
    public int hashCode()
    {
        return (address == null ? 0 : address.hashCode()) * 31
                + (personal == null ? 0 : personal.hashCode());
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isEmpty(String s)
    {
        return StringUtils.isBlank(s);
    }
}

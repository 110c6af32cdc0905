/*
 * Checked messaging exception for authentication failures, with an optional underlying cause.
 */
package net.renrira.smail.mail;

public class AuthException extends MessagingException
{
    public static final long serialVersionUID = -1L;



    public AuthException(String message)
    {
        super(message);
    }

    public AuthException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

}

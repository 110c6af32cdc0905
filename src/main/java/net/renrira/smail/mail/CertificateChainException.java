/*
 * Certificate exception that carries the X.509 chain being checked, so a handler further up can
 * read the certificates behind a validation failure.
 */
package net.renrira.smail.mail;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateChainException extends CertificateException
{

    private static final long serialVersionUID = 1103894512106650107L;
    private X509Certificate[]  certificateChain;

    public CertificateChainException(String msg, X509Certificate certificates[])
    {
        super(msg);
        setCertificateChain(certificates);
    }

    public CertificateChainException(CertificateException ce, X509Certificate certificates[])
    {
        // This constructor gives no message to the superclass; the wrapped exception is attached
        // only as the cause.
        super.initCause(ce);
        setCertificateChain(certificates);
    }

    public void setCertificateChain(X509Certificate[] chain)
    {
        certificateChain = chain;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }
}

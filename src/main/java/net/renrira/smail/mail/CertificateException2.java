/*
 * Messaging exception that, as soon as it is built, walks its cause chain to tell whether the
 * failure came from certificate checking. When the first such cause is a
 * CertificateChainException, it keeps that exception's certificate chain.
 */
package net.renrira.smail.mail;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateException2 extends MessagingException
{

    public static final long serialVersionUID = -1L;
    private boolean    certificateFailure;
    private X509Certificate[]  certificates;

    public CertificateException2(String s)
    {
        super(s);
        certificateFailure = false;
        findCertificateCause();
    }

    public CertificateException2(String s, Throwable throwable)
    {
        super(s, throwable);
        certificateFailure = false;
        findCertificateCause();
    }

    private void findCertificateCause()
    {
        // Stops at the first CertPathValidatorException or CertificateException. Only a
        // CertificateChainException there supplies certificates; otherwise they stay null. Without
        // a cause the loop never runs and the flag stays false.
        for (Throwable t = getCause(); t != null; t = t.getCause())
        {
            if (t instanceof CertPathValidatorException || t instanceof CertificateException)
            {
                certificateFailure = true;
                if (t instanceof CertificateChainException)
                    certificates = ((CertificateChainException)t).getCertificateChain();
                break;
            }
        }

    }

    public boolean isCertificateFailure()
    {
        return certificateFailure;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certificates;
    }
}

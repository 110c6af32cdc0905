/*
 * Built from a CMS parser whose signed content has already been consumed; it keeps the signer
 * infos, the certificate store, the caller's trust anchors and the expected senders. checkSigner
 * finds a signer's certificate in that store, then runs four independent checks (signature value,
 * validity, chain and sender). It adds one message to a SignerCheckResult for each failing check
 * instead of stopping at the first. The signing time read from the signed attributes drives both
 * the validity check and the date used for chain building.
 */
package net.renrira.smail.crypto;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.asn1.cms.Time;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.util.Store;

/**
 * Checks the signers of a CMS signature: the signature over the content, the signer certificate's
 * validity at signing time, its chain up to one of the trust anchors, and that it belongs to one of
 * the senders.
 */
public class SignatureVerifier {
    private final SignerInformationStore signerInfoStore;
    private final Store<X509CertificateHolder> certificates;
    private final PKIXParameters trustParameters;
    private final String[] senders;
    /**
     * One converter turns the store's certificate holders into JCA certificates, both for the
     * signer lookup and for the chain builder.
     */
    private final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();

    /**
     * The signed content must have been read to its end before, so that its digest is known.
     */
    @SuppressWarnings("unchecked")
    public SignatureVerifier(CMSSignedDataParser parser, PKIXParameters trustParameters, String[] senders)
            throws SignatureVerifierException {
        try {
            signerInfoStore = parser.getSignerInfos();
            certificates = parser.getCertificates();
        } catch (CMSException e) {
            // A read error on the signer infos or certificates makes construction fail.
            throw new SignatureVerifierException("签名数据读取错误", e);
        }
        this.trustParameters = trustParameters;
        this.senders = senders;
    }

    public SignerInformationStore getSignerInfoStore() {
        return signerInfoStore;
    }

    /** The signer's certificate as carried in the signature, or null. */
    @SuppressWarnings("unchecked")
    public X509Certificate getSignerCertificate(SignerInformation signer) {
        // Certificates are matched by the signer identifier. When several match, the first is
        // used, and a conversion failure counts the same as no match.
        Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
        if (matches.isEmpty()) {
            return null;
        }
        try {
            return converter.getCertificate(matches.iterator().next());
        } catch (Exception e) {
            return null;
        }
    }

    public SignerCheckResult checkSigner(SignerInformation signer) {
        SignerCheckResult result = new SignerCheckResult();
        X509Certificate certificate = getSignerCertificate(signer);
        // The remaining checks all need the certificate, so only this case returns early.
        if (certificate == null) {
            result.addError("找不到签名证书");
            return result;
        }
        try {
            // A false result and a thrown exception record the same message. The method carries on
            // so that every failing check is reported.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                result.addError("签名值校验失败");
            }
        } catch (Exception e) {
            result.addError("签名值校验失败");
        }
        // Judging validity and chain at the stated signing time lets a signature made while the
        // certificate was valid still pass after the certificate has expired.
        Date signingTime = getSigningTime(signer);
        try {
            certificate.checkValidity(signingTime);
        } catch (CertificateExpiredException e) {
            result.addError("签名证书已过期");
        } catch (CertificateNotYetValidException e) {
            result.addError("签名证书尚未生效");
        }
        if (!isTrusted(certificate, signingTime)) {
            result.addError("签名证书不受信任");
        }
        if (!isSender(certificate)) {
            result.addError("签名证书与发件人不符");
        }
        return result;
    }

    /** The signing time the signer states, else now. */
    private static Date getSigningTime(SignerInformation signer) {
        try {
            // Only the first attribute value is read. A missing signed-attribute table or a
            // malformed time lands in the catch and falls back to now.
            Attribute attribute = signer.getSignedAttributes().get(CMSAttributes.signingTime);
            if (attribute != null) {
                return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
            }
        } catch (Exception e) {
            // no usable signing time
        }
        return new Date();
    }

    /** A chain from the certificate to a trust anchor, through the certificates of the signature. */
    @SuppressWarnings("unchecked")
    private boolean isTrusted(X509Certificate certificate, Date when) {
        try {
            List<X509Certificate> carried = new ArrayList<X509Certificate>();
            // A null selector returns every certificate in the store, so all carried certificates
            // are offered as intermediates.
            for (X509CertificateHolder holder : (Collection<X509CertificateHolder>) certificates.getMatches(null)) {
                carried.add(converter.getCertificate(holder));
            }
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(certificate);
            // Only the trust anchors are taken from the caller's parameters; the target selector
            // pins the exact signer certificate as the end of the path.
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustParameters.getTrustAnchors(), target);
            // PKIX checks revocation by default and no revocation data is supplied, so without
            // this line every build would fail.
            params.setRevocationEnabled(false);
            params.setDate(when);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(carried)));
            // Success means a path exists; any exception, including no path found, reads as
            // untrusted.
            CertPathBuilder.getInstance("PKIX").build(params);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isSender(X509Certificate certificate) {
        Set<String> addresses = getEmailAddresses(certificate);
        for (String sender : senders) {
            // Both sides are lower-cased with the same locale, so the match ignores case. One
            // matching sender is enough, and an empty sender array gives false.
            if (addresses.contains(sender.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** The certificate's mail addresses, lower case: its rfc822Name alternative names and its subject's emailAddress. */
    public static Set<String> getEmailAddresses(X509Certificate certificate) {
        Set<String> addresses = new HashSet<String>();
        try {
            Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    // type 1 is rfc822Name
                    if (((Integer) altName.get(0)) == 1) {
                        addresses.add(((String) altName.get(1)).toLowerCase(Locale.US));
                    }
                }
            }
            X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
            for (RDN rdn : subject.getRDNs(PKCSObjectIdentifiers.pkcs_9_at_emailAddress)) {
                addresses.add(((ASN1String) rdn.getFirst().getValue()).getString().toLowerCase(Locale.US));
            }
        } catch (Exception e) {
            // addresses found so far
        }
        return addresses;
    }
}

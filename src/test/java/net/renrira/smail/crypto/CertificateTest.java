package net.renrira.smail.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.setup.AccountSetupApplyingCertificate;
import net.renrira.smail.activity.setup.MailboxSecuritySetupActivity;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.MimeMultipart;
import net.renrira.smail.mail.mime.TextBody;
import net.renrira.smail.stubs.CertServer;

/**
 * S/MIME certificates from the certificate server's stand-in, and mail signed and encrypted with
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
    private static final String ALICE = "alice@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private GreenMail greenMail;
    private CertServer certServer;
    private Account account;

    @Before
    public void setUp() throws Exception {
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        certServer = new CertServer("127.0.0.1", greenMail.getSmtp().getPort());
        System.setProperty("secmail.cert.server", certServer.baseUrl());
        account = AccountManager.getInstance(context).newAccount();
        account.setEmail(ALICE);
        account.setStoreUri("imap://alice:secret@127.0.0.1:143");
        account.setTransportUri("smtp://alice:secret:PLAIN@127.0.0.1:" + greenMail.getSmtp().getPort());
        account.save(AccountManager.getInstance(context));
    }

    @After
    public void tearDown() {
        System.clearProperty("secmail.cert.server");
        certServer.stop();
        greenMail.stop();
    }

    /** The code of the certificate server's last mail. */
    private String mailedCode() throws Exception {
        jakarta.mail.internet.MimeMessage[] mails = greenMail.getReceivedMessages();
        assertTrue("no mail from the certificate server", mails.length > 0);
        return mails[mails.length - 1].getHeader("X-WoSign-validateEmailCode")[0];
    }

    private void importCertificate() throws Exception {
        assertTrue(CertManager.requestPkcs12Email(ALICE));
        assertTrue(CertManager.validateAndImport(ALICE, "cert-pass", mailedCode()));
    }

    @Test
    public void certificateIsAppliedForAndImportedWithTheMailedCode() throws Exception {
        // the certificate row of the security screen under S/MIME, the default security type
        MailboxSecuritySetupActivity security = Robolectric.buildActivity(MailboxSecuritySetupActivity.class,
                new Intent(context, MailboxSecuritySetupActivity.class).putExtra("uuid", account.getUuid())).setup().get();
        security.findViewById(R.id.settings_certificate_install).performClick();
        AccountSetupApplyingCertificate activity = Robolectric.buildActivity(AccountSetupApplyingCertificate.class,
                shadowOf(security).getNextStartedActivity()).setup().get();
        ((CheckBox) activity.findViewById(R.id.agree_to_apply)).setChecked(true);
        activity.findViewById(R.id.next).performClick();
        for (int i = 0; i < 100 && activity.getFragmentManager().findFragmentByTag("ApplyingOkDialog") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ApplyingOkDialog"));

        assertFalse(CertManager.hasPrivateKey(ALICE));
        assertTrue(CertManager.validateAndImport(ALICE, "cert-pass", mailedCode()));
        assertTrue(CertManager.hasPrivateKey(ALICE));
        assertEquals(Boolean.TRUE, CertManager.fetchCertificates(Collections.singletonList(ALICE), ALICE).get(ALICE));
        assertEquals(Boolean.FALSE,
                CertManager.fetchCertificates(Collections.singletonList("bob@example.com"), ALICE).get("bob@example.com"));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        CertManager.requestPkcs12Email(ALICE);
        String code = mailedCode();
        try {
            CertManager.validateAndImport(ALICE, "cert-pass", code.equals("000000") ? "000001" : "000000");
            fail();
        } catch (Exception e) {
            assertEquals("验证码错误", e.getMessage());
        }
        assertFalse(CertManager.hasPrivateKey(ALICE));
    }

    @Test
    public void signedAndEncryptedMailReadsBackWithAValidSignature() throws Exception {
        importCertificate();
        MimeMessage message = new MimeMessage();
        message.setFrom(new EmailAddress(ALICE, "Alice"));
        message.setRecipients(RecipientType.TO, new EmailAddress[] { new EmailAddress(ALICE, null) });
        message.setSubject("Figures");
        message.setSentDate(new Date());
        message.setHeader("Content-Type", "text/plain; charset=utf-8");
        message.setBody(new TextBody("Top secret figures"));
        File tmp = context.getCacheDir();
        SmimeUtils.sign(message, tmp);
        SmimeEncryptor.encrypt(message, tmp);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        message.writeTo(sent);

        MimeMessage received = new MimeMessage(new ByteArrayInputStream(sent.toByteArray()));
        assertTrue(received.getContentType().startsWith("application/pkcs7-mime"));
        MimeMessage decrypted = SmimeDecryptor.decrypt(received.getBody().getInputStream(), ALICE);
        assertTrue(decrypted.isMimeType("multipart/signed"));
        MimeMultipart signed = (MimeMultipart) decrypted.getBody();
        assertTrue(new String(bytes(signed.getBodyPart(0)), "UTF-8").contains("Top secret figures"));

        PKIXParameters trust = new PKIXParameters(Collections.singleton(new TrustAnchor(certServer.getCaCertificate(), null)));
        assertTrue(check(signed, trust, ALICE).isValid());
        SignerCheckResult forged = check(signed, trust, "mallory@example.com");
        assertEquals(Arrays.asList("签名证书与发件人不符"), forged.getErrors());
    }

    /** The signer check of SmimeUtils.verifyAndRestore on the detached signature. */
    private static SignerCheckResult check(MimeMultipart signed, PKIXParameters trust, String sender) throws Exception {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        signed.getBodyPart(0).writeTo(content);
        CMSSignedDataParser parser = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(),
                new CMSTypedStream(new ByteArrayInputStream(content.toByteArray())), bytes(signed.getBodyPart(1)));
        org.apache.commons.io.IOUtils.copy(parser.getSignedContent().getContentStream(), new ByteArrayOutputStream());
        SignatureVerifier verifier = new SignatureVerifier(parser, trust, new String[] { sender });
        SignerInformation signer = verifier.getSignerInfoStore().getSigners().iterator().next();
        assertEquals(ALICE, SignatureVerifier.getEmailAddresses(verifier.getSignerCertificate(signer)).iterator().next());
        return verifier.checkSigner(signer);
    }

    private static byte[] bytes(MailPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        org.apache.commons.io.IOUtils.copy(part.getBody().getInputStream(), out);
        return out.toByteArray();
    }

    @Test
    public void mailForAnotherKeyAndAnAlteredSignedPartAreRefused() throws Exception {
        importCertificate();
        String bob = "bob@example.com";
        assertTrue(CertManager.requestPkcs12Email(bob));
        assertTrue(CertManager.validateAndImport(bob, "bob-pass", mailedCode()));
        File tmp = context.getCacheDir();
        MimeMessage message = new MimeMessage();
        message.setFrom(new EmailAddress(ALICE, null));
        message.setRecipients(RecipientType.TO, new EmailAddress[] { new EmailAddress(ALICE, null) });
        message.setSubject("Figures");
        message.setHeader("Content-Type", "text/plain; charset=utf-8");
        message.setBody(new TextBody("Top secret figures"));
        SmimeUtils.sign(message, tmp);
        ByteArrayOutputStream signedOut = new ByteArrayOutputStream();
        message.writeTo(signedOut);

        SmimeEncryptor.encrypt(message, tmp);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        message.writeTo(sent);
        MimeMessage received = new MimeMessage(new ByteArrayInputStream(sent.toByteArray()));
        try {
            SmimeDecryptor.decrypt(received.getBody().getInputStream(), bob);
            fail("mail for Alice was opened with Bob's key");
        } catch (Exception e) {
            assertEquals("证书匹配失败", e.getMessage());
        }

        String altered = signedOut.toString("UTF-8").replace("Top secret figures", "Top secret figurez");
        MimeMessage forged = new MimeMessage(new ByteArrayInputStream(altered.getBytes("UTF-8")));
        PKIXParameters trust = new PKIXParameters(Collections.singleton(new TrustAnchor(certServer.getCaCertificate(), null)));
        assertEquals(Arrays.asList("签名值校验失败"), check((MimeMultipart) forged.getBody(), trust, ALICE).getErrors());

        // More addresses than one request takes (20): every batch is asked for.
        CertManager.removeCertificate(bob);
        java.util.List<String> wanted = new java.util.ArrayList<String>();
        for (int i = 0; i < 44; i++) {
            wanted.add("nobody" + i + "@example.com");
        }
        wanted.add(bob);
        java.util.Map<String, Boolean> found = CertManager.fetchCertificates(wanted, ALICE);
        assertEquals(45, found.size());
        assertEquals(Boolean.TRUE, found.remove(bob));
        assertFalse(found.containsValue(Boolean.TRUE));
        assertTrue(CertManager.hasCertificate(bob));
    }
}

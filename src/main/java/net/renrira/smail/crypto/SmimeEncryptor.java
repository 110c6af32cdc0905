/*
 * Encrypts a MimeMessage in place as S/MIME enveloped data. The body and its Content-* headers are
 * packed into a MimeBodyPart, which is streamed through an AES-128-CBC CMS envelope into smime.p7m
 * under tmpDir. Each To, Cc, Bcc and From address gets a key-transport entry built from its
 * CertManager certificate, so the sender can also decrypt. The message's body is then swapped for
 * that file, its headers are set to describe S/MIME data, and the same object is returned.
 */
package net.renrira.smail.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.RecipientType;
import net.renrira.smail.mail.mime.FileBody;
import net.renrira.smail.mail.mime.MimeBodyPart;
import net.renrira.smail.mail.mime.MimeMessage;

import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OutputEncryptor;
import org.spongycastle.util.Strings;

/**
 * <p> SmimeEncryptor 用于加密邮件明文 </p>
 */
public class SmimeEncryptor {

    static {
        // Runs once on class load; it has no effect if SmimeDecryptor already installed the
        // provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Throws if reading recipients fails; duplicates across
     * To, Cc and Bcc are kept.
     */
    private static List<EmailAddress> collectRecipients(MimeMessage message) {

        List<EmailAddress> recipients = new ArrayList<EmailAddress>();

        try {


            // Null arrays are skipped below, so a missing recipient type adds nothing.
            EmailAddress[] to = message.getRecipients(RecipientType.TO);
            EmailAddress[] cc = message.getRecipients(RecipientType.CC);
            EmailAddress[] bcc = message.getRecipients(RecipientType.BCC);

            if (to != null) recipients.addAll(Arrays.asList(to));
            if (cc != null) recipients.addAll(Arrays.asList(cc));
            if (bcc != null) recipients.addAll(Arrays.asList(bcc));

        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped in an unchecked exception so this method needs no throws clause; encrypt
            // catches it and wraps it again.
            throw new RuntimeException(e);
        }

        return recipients;

    }

    /**
     * Set as the message's Content-Type once the body has been replaced.
     */
    private static final String SMIME_CONTENT_TYPE = "application/pkcs7-mime; name=\"smime.p7m\"; smime-type=enveloped-data";

    /**
     * 加密邮件内容
     */
    public static MimeMessage encrypt(MimeMessage xMessage, File tmpDir) throws Exception {

        try {

            // Wraps the original body before setBody replaces it further down.
            MimeBodyPart bodyPart = new MimeBodyPart(xMessage.getBody());
            // S/MIME "enveloped" object, which is CMS.
            // We start with MimeMessage's content headers.
            // This will be the content of CMS.
            copyContentHeaders(bodyPart, xMessage);

            List<EmailAddress> recipients = collectRecipients(xMessage);
            // From addresses are appended after the recipients; an address present in both lists
            // yields two entries in the envelope.
            recipients.addAll(Arrays.asList(xMessage.getFrom()));

            List<X509Certificate> certs = new ArrayList<X509Certificate>();

            for (EmailAddress emailAddress : recipients) {
                // One certificate per address, kept in the same order as the address list.
                X509Certificate certificate = (X509Certificate) CertManager.getCertificate(emailAddress.getAddress());
                certs.add(certificate);
            }

            //根据证书列表，生成加密器
            CMSEnvelopedDataStreamGenerator gen = createGenerator(certs);

            // Builds a fresh AES-128 content key, which each recipient entry wraps under that
            // recipient's public key.
            OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build();


            //定义密文文件路径
            File file = new File(tmpDir, "smime.p7m");
            // The fixed file name means repeated calls with the same tmpDir write to the same
            // path, and the file must outlive this method because FileBody refers to it by path.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                //获取加密的文件流
                OutputStream out = gen.open(fos, encryptor);

                //将bodypart写入到加密后的文件流中，即进行了最终的加密
                bodyPart.writeTo(out);

                // Closing the CMS stream writes the final cipher block and envelope trailer;
                // without it the file would hold incomplete data.
                out.close();
            } finally {
                fos.close();
            }


            //将加密好的文件作为新的邮件内容

            DataSource result = new FileBody(file.getPath());
            // The CMS output is binary, so it is sent base64-encoded, matching the
            // transfer-encoding header below.
            result.setEncoding("base64");
            xMessage.setBody(result);
            xMessage.setHeader("Content-Type", SMIME_CONTENT_TYPE);
            xMessage.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
            xMessage.setHeader("Content-Description", "S/MIME Encrypted Message");
            xMessage.setHeader("Content-Transfer-Encoding", "base64");

            return xMessage;


        } catch (Exception e) {

            e.printStackTrace();

            // Every failure, including the unchecked ones from the helpers, reaches the caller
            // wrapped in a checked Exception.
            throw new Exception("Failed to encrpt message", e);

        }
    }


    /**
     * 运用收件人证书生成加密器
     * @param certList 收件人证书列表
     * @return 加密器，出错时抛出异常
     */
    private static CMSEnvelopedDataStreamGenerator createGenerator(List<X509Certificate> certList) {
        CMSEnvelopedDataStreamGenerator gen = null;
        try {
            gen = new CMSEnvelopedDataStreamGenerator();
            for (X509Certificate certificate : certList) {
                // Adds one RecipientInfo per certificate; with an empty list the generator has no
                // recipients.
                gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("创建加密器失败", e);
        }
        return gen;
    }

    private static void copyContentHeaders(MimeBodyPart output, MimeMessage input) {

        for (String header : input.getHeaderNames()) {
            // Header names are compared in lower case, so "Content-Type" and "CONTENT-TYPE" both
            // match.
            if (!Strings.toLowerCase(header).startsWith("content-"))
                continue;
            // copy all "Content-*" headers
            output.setHeader(header, input.getHeader(header)[0]);
        }
    }

}

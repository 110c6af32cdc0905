/*
 * Decrypts an S/MIME enveloped message for one recipient. It fetches that recipient's private key
 * and certificate from CertManager by address, then uses the certificate to find the matching
 * RecipientInformation in the streamed CMS envelope. It unwraps the content with the private key
 * and parses the plaintext into a new MimeMessage.
 */
package net.renrira.smail.crypto;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import net.renrira.smail.mail.mime.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.spongycastle.cms.CMSEnvelopedDataParser;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.RecipientInformation;
import org.spongycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientId;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * <p> SmimeDecryptor 用于加密邮件的解密 </p>
 */
public class SmimeDecryptor {
    static {
        // Runs once when the class loads, so it is in place before decrypt is first called;
        // position 1 makes BouncyCastle the most preferred provider for lookups that name no
        // provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * 解密邮件
     * @param inputStream 加密邮件内容的输入流
     * @param toAddress 收件人地址，用于获取收件人证书和私钥
     * @return 解密后的邮件
     */
    public static MimeMessage decrypt(InputStream inputStream, String toAddress) throws Exception {

        //通过收件人地址获取收件人私钥
        PrivateKey privateKey = CertManager.getPrivateKey(toAddress);

        //如果收件人私钥无法获取，抛出异常
        if (privateKey == null) {
            // Thrown before the input is wrapped, so the caller's stream is left unread.
            throw new Exception("无法获取收件人私钥，解密失败");
        }

        //通过收件人地址获取收件人证书
        X509Certificate certificate = (X509Certificate) CertManager.getCertificate(toAddress);

        //根据收件人证书，生成keyId
        JceKeyTransRecipientId keyId = new JceKeyTransRecipientId(certificate);

        // Declared outside the try so the finally block can reach it.
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(inputStream);
            //生成CMSEnvelopedDataParser对象
            CMSEnvelopedDataParser p = new CMSEnvelopedDataParser(in);

            //获取RecipientId下的信息
            //如果RecipientInformation为空，说明收件人证书与邮件不匹配
            RecipientInformation recipient = p.getRecipientInfos().get(keyId);

            // The recipient id matches on the certificate's issuer and serial number, so a null
            // here means the envelope holds no entry for this certificate.
            if (recipient == null) {
                throw new Exception("证书匹配失败");
            }

            //解密信息
            CMSTypedStream recData = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(privateKey));

            return new MimeMessage(recData.getContentStream());

        } catch (Exception e) {

            e.printStackTrace();
            // Rethrows the same exception after printing it, so callers see its original type.
            throw e;

        } finally {

            IOUtils.closeQuietly((OutputStream) null);
            IOUtils.closeQuietly(in);
        }

    }
}

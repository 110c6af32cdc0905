/*
 * Builds and checks S/MIME signatures with the Spongy Castle CMS classes. Signing moves the
 * message body into a multipart/signed body: the first part is the original content and the second
 * is a detached PKCS#7 signature, written through a temporary file. Verification parses either a
 * detached multipart/signed message or an enveloped CMS stream and checks every signer against
 * trust anchors. Those anchors come from a bundled BKS store, which must pass an MD5 check, plus
 * the system CAs, and they are built once and cached. On success the verified content replaces the
 * message body and content headers, and each signer certificate is saved under its e-mail
 * addresses.
 */
package net.renrira.smail.crypto;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.renrira.smail.mail.DataSource;
import net.renrira.smail.mail.EmailAddress;
import net.renrira.smail.mail.Flag;
import net.renrira.smail.mail.MailPart;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.mime.FileBody;
import net.renrira.smail.mail.store.LocalFolder;
import net.renrira.smail.mail.store.LocalMessage;
import net.renrira.smail.mail.mime.BinaryBody;
import net.renrira.smail.mail.mime.MimeBodyPart;
import net.renrira.smail.mail.mime.MimeMessage;
import net.renrira.smail.mail.mime.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.IssuerAndSerialNumber;
import org.spongycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.spongycastle.asn1.smime.SMIMECapability;
import org.spongycastle.asn1.smime.SMIMECapabilityVector;
import org.spongycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSSignedDataParser;
import org.spongycastle.cms.CMSSignedDataStreamGenerator;
import org.spongycastle.cms.CMSTypedStream;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Strings;

public class SmimeUtils {

    static {
        // Inserting the provider at position 1 makes it the first choice for every getInstance
        // lookup that names no provider, such as the BKS key store, MD5 and the SHA1withRSA
        // signer.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private static final String SIGNATURE_CONTENT_TYPE = "application/x-pkcs7-signature; name=smime.p7s";
    private static final String CA_STORE_FILE = "360mail.bks";   //内置CA根证书文件名
    private static final String CA_STORE_MD5 = "939309dcc65431ed69a567989e38cc94";
    /**
     * Built on the first verification and reused for the rest of the process; it is only read or
     * written inside the synchronized getTrustParameters.
     */
    private static PKIXParameters cachedTrustParameters = null;

    public static MimeMessage sign (MimeMessage msg, File tmpDir) throws Exception {
        try {
             /*
               取待签名消息,构造multi-part消息对象
              */
            MimeBodyPart signContent = new MimeBodyPart(msg.getBody());
            // The first part must carry the message's own Content-* headers, otherwise it would
            // lose its type and encoding. For example, a Content-Type of text/plain; charset=utf-8
            // on the message becomes the first part's header.
            copyContentHeaders(signContent, msg);

             /*
              *初始化签名数据块
              */
            MimeBodyPart signature = new MimeBodyPart();
            signature.addHeader("Content-Type", SIGNATURE_CONTENT_TYPE);
            signature.addHeader("Content-Disposition", "attachment; filename=\"smime.p7s\"");
            signature.addHeader("Content-Description", "S/MIME Cryptographic Signature");
            signature.addHeader("Content-Transfer-Encoding", "base64");

            // 为发件人地址加载证书链
            String from = msg.getFrom()[0].getAddress();
            Certificate[] chain = CertManager.getCertificateChain(from);

            // 创建签名实例,并使用PKCS7数字签名对待签名消息进行签名
            CMSSignedDataStreamGenerator sg = createSignGenerator(CertManager.getPrivateKey(from), chain);

            // 创建临时文件保存签名值
            File signFile = new File(tmpDir, "smime.p7s");
            OutputStream output = new FileOutputStream(signFile);
            try {
                // open without an encapsulate flag makes a detached signature: the content written
                // here is only digested, and just the signature structure reaches the file.
                // Closing signedOutput completes the signature before the file is closed.
                OutputStream signedOutput = sg.open(output);
                signContent.writeTo(signedOutput);
                signedOutput.close();
                output.close();
            } finally {
                IOUtils.closeQuietly(output);
            }

            // 将签名值作为签名数据部分加入到multi-part中作为第二部分
            FileBody tempSignBody = new FileBody(signFile.getPath());
            tempSignBody.setEncoding("base64");
            signature.setBody(tempSignBody);

            //创建multi-part对象
            String contentType = new StringBuffer("multipart/signed")
                    .append("; protocol=\"application/x-pkcs7-signature\"").toString();
            // The SHA1 micalg value has to match the SHA1withRSA digest chosen in
            // createSignGenerator.
            contentType += "; micalg=SHA1";
            MimeMultipart mp = new MimeMultipart();
            mp.setContentType(contentType);
            mp.addBodyPart(signContent);
            mp.addBodyPart(signature);
            mp.setEncoding("7bit");

            // copy multi-part to the original message
            msg.setBody(mp);
            return msg;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new Exception("Faild to sign message", exception);
        }
    }

    /**
     *
     * 创建CMS数字签名处理实例,此处的签名算法为SHA1和RSA算法
     *
     * @param signKey 签名私钥
     * @param certChain 签名证书链
     * @return 签名生成器，创建失败时抛出异常
     */
    private static CMSSignedDataStreamGenerator createSignGenerator(PrivateKey signKey, Certificate[] certChain) {
        CMSSignedDataStreamGenerator gen = null;
        try {
            SMIMECapabilityVector capabilities = new SMIMECapabilityVector();
            capabilities.addCapability(SMIMECapability.dES_EDE3_CBC);
            capabilities.addCapability(SMIMECapability.rC2_CBC, 128);
            capabilities.addCapability(SMIMECapability.dES_CBC);
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // certChain[0] must be the signer's own X509 certificate. Its issuer name and serial
            // number go into the encryption-key-preference attribute, and an empty chain ends in
            // the IllegalStateException below.
            IssuerAndSerialNumber iass = new IssuerAndSerialNumber(new X500Name(
                    ((X509Certificate) certChain[0]).getIssuerDN().getName()),
                    ((X509Certificate) certChain[0]).getSerialNumber());
            attributes.add(new SMIMEEncryptionKeyPreferenceAttribute(iass));
            attributes.add(new SMIMECapabilitiesAttribute(capabilities));
            gen = new CMSSignedDataStreamGenerator();
            // The capability list and the key preference are added as signed attributes, so they
            // are covered by the SHA1withRSA signature made with signKey.
            gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                    .setSignedAttributeGenerator(new AttributeTable(attributes))
                    .build("SHA1withRSA", signKey, (X509Certificate) certChain[0]));
            // The whole chain is embedded in the signature, so a recipient can build a path from
            // the signer to a root.
            List<Certificate> certList = new ArrayList<Certificate>();
            certList.addAll(Arrays.asList(certChain));
            JcaCertStore storeCert = new JcaCertStore(certList);
            gen.addCertificates(storeCert);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException("创建签名生成器失败", ex);
        }
        return gen;
    }

    public static void verifyAndRestore(Context context, LocalMessage message, File tmpDir) throws Exception {
        List<String> errors = new LinkedList<String>();

        EmailAddress[] fromAddresses = message.getFrom();
        // Fails before any temporary file is created when the message has no sender.
        if (fromAddresses.length == 0) {
            throw new Exception("未找到发件人");
        }

        CMSSignedDataParser sp = null;
        File tmpFile = null;
        File unsignedTmpFile = null;
        BufferedInputStream ucStream = null;
        OutputStream wos = null;
        try {
            SignatureVerifier verifier;
            try {
                // 加载根证书
                PKIXParameters trustParameters = getTrustParameters(context);
                // 创建临时文件保存签名内容
                tmpFile = File.createTempFile("temp_for_signed_content", "", tmpDir);
                sp = createParser(message, tmpFile);

                // All From addresses are handed to the verifier, so each signer can be matched
                // against the claimed senders.
                String[] senders = new String[fromAddresses.length];
                for (int i = 0; i < fromAddresses.length; i++) {
                    senders[i] = fromAddresses[i].getAddress();
                }

                // 创建临时文件保存签名原文
                unsignedTmpFile = File.createTempFile("temp_signed_content", "", tmpDir);
                wos = new BufferedOutputStream(new FileOutputStream(unsignedTmpFile));
                // The signed content has to be read to its end before the verifier is built. The
                // streaming parser only computes the digests while the content is drained, and the
                // copy is kept for restoring the message later.
                IOUtils.copy(sp.getSignedContent().getContentStream(), wos);
                wos.flush();
                // 初始化内容检验器
                verifier = new SignatureVerifier(sp, trustParameters, senders);
            } catch (SignatureVerifierException ex) {
                throw new Exception("验证器初始化错误", ex);
            }

            // 逐个检查签名
            SignerInformationStore signers = verifier.getSignerInfoStore();
            // The errors of one invalid signer are joined with ", " and those of different signers
            // with ";". For example, a signer with errors a and b and another with error c give
            // the message "a, b;c".
            for (SignerInformation signer : (Collection<SignerInformation>) signers.getSigners()) {
                SignerCheckResult result = verifier.checkSigner(signer);
                if (!result.isValid()) {
                    List<String> messages = result.getErrors();
                    StringBuffer sb = new StringBuffer(256);
                    for (int index = 0; index < messages.size(); index++) {
                        if (index > 0)
                            sb.append(", ");
                        sb.append(messages.get(index));
                    }
                    errors.add(sb.toString());
                }
            }

            // Any invalid signer aborts here, before the message body, its headers or any stored
            // certificate is changed.
            if (errors.size() != 0) {
                StringBuffer sb = new StringBuffer(256);
                for (int index = 0; index < errors.size(); index++) {
                    if (index > 0)
                        sb.append(";");
                    sb.append(errors.get(index));
                }
                throw new Exception(sb.toString());
            }

            // 恢复签名原文
            try {
                // The saved content is parsed as a MIME message; its body and the first value of
                // each of three content headers replace the message's. A parse failure is reported
                // with a fixed message and without its cause.
                if (unsignedTmpFile.exists()) {
                    ucStream = new BufferedInputStream(new FileInputStream(unsignedTmpFile));
                    MimeMessage m = new MimeMessage(ucStream);
                    message.setBody(m.getBody());
                    if (m.getHeader("Content-Type") != null) {
                        message.setHeader("Content-Type",
                                m.getHeader("Content-Type")[0]);
                    }
                    if (m.getHeader("Content-Transfer-Encoding") != null) {
                        message.setHeader("Content-Transfer-Encoding",
                                m.getHeader("Content-Transfer-Encoding")[0]);
                    }
                    if (m.getHeader("Content-Disposition") != null) {
                        message.setHeader("Content-Disposition",
                                m.getHeader("Content-Disposition")[0]);
                    }
                }
            } catch (Exception e) {
                throw new Exception("恢复原始邮件失败");
            }

            //保存发件人证书
            Iterator<SignerInformation> it = signers.getSigners().iterator();
            // Keyed by e-mail address, so when two signer certificates name the same address, the
            // one met later is kept.
            Map<String,Certificate> certs = new HashMap<String, Certificate>();
            while (it.hasNext()) {
                SignerInformation signer = it.next();
                X509Certificate cert = verifier.getSignerCertificate(signer);
                if (cert != null) {
                    Set<String> emails = SignatureVerifier.getEmailAddresses(cert);
                    for (String email:emails) {
                        certs.put(email,cert);
                    }
                }
            }
            // Certificates are saved only when the key store can be loaded; a null store skips
            // saving without an error.
            KeyStore ks = CertManager.loadKeyStore();
            if (ks != null)
                CertManager.saveCertificates(ks, certs);
        }
        finally {
            // Runs on success and on failure alike: it deletes both temporary files and closes the
            // copy streams and the parser's content stream.
            if (tmpFile != null)
                tmpFile.delete();
            if (wos != null)
                IOUtils.closeQuietly(wos);
            if (ucStream != null)
                IOUtils.closeQuietly(ucStream);
            if (unsignedTmpFile != null)
                unsignedTmpFile.delete();
            if (sp != null && sp.getSignedContent() != null)
                IOUtils.closeQuietly(sp.getSignedContent().getContentStream());
        }
    }


    /**
     * Writes a part back out in MIME form so the detached content can be digested. It writes each
     * header line followed by CRLF, then an empty line, then the body. A multipart body gives an
     * optional preamble, then "--boundary" CRLF before each child (written by recursion) with CRLF
     * after it, then "--boundary--" CRLF. With boundary b and one child, that is "--b", the child,
     * an empty line and "--b--". Bodies that are neither multipart nor binary write nothing after
     * the empty line.
     */
    private static void writePart(OutputStream out, MailPart part) throws IOException {
        for (byte[] _lineStr : part.getHeaderLines()) {
            out.write(_lineStr);
            out.write('\r');
            out.write('\n');
        }
        out.write('\r');
        out.write('\n');
        if (part.getBody() instanceof MimeMultipart) {
            MimeMultipart mime = (MimeMultipart) part.getBody();
            if (mime.getPreamble()!= null) {
                out.write(mime.getPreamble().getBytes(Charset.forName("ISO-8859-1")));
                out.write('\r');
                out.write('\n');
            }
            int count = mime.getBodyPartCount();
            // An empty multipart still gets one opening delimiter before the closing one.
            if (count == 0) {
                String lineStr = "--" + mime.boundary;
                out.write(lineStr.getBytes(Charset.forName("UTF-8")));
                out.write('\r');
                out.write('\n');
            }
            else {
                for(int i=0;i<count;i++) {
                    String lineStr = "--" + mime.boundary;
                    out.write(lineStr.getBytes(Charset.forName("UTF-8")));
                    out.write('\r');
                    out.write('\n');
                    writePart(out, (MimeBodyPart)mime.getBodyPart(i));
                    out.write('\r');
                    out.write('\n');
                }
            }
            String lineStr = "--" + mime.boundary + "--";
            out.write(lineStr.getBytes(Charset.forName("UTF-8")));
            out.write('\r');
            out.write('\n');
        }
        else if (part.getBody() instanceof BinaryBody) {
            BinaryBody body = (BinaryBody)part.getBody();
            body.writeTo(out);
        }
    }

    /**
     * Matches header names in any letter case, such as Content-Type or CONTENT-TRANSFER-ENCODING,
     * and copies only the first value of each.
     */
    private static void copyContentHeaders(MimeBodyPart contentBody, MimeMessage message) {
        Set<String> headerNames = message.getHeaderNames();
        for (String name:headerNames) {
            if (Strings.toLowerCase(name).startsWith("content-")) {
                String value = message.getHeader(name)[0];
                contentBody.setHeader(name,value);
            }
        }
    }

    /**
     * Closes the input stream of every binary leaf part, descending into nested multiparts.
     * Failures to close are ignored, and a message whose body is not multipart is left alone.
     */
    private static void releaseStreams(MimeMessage message) {
        DataSource body = message.getBody();
        if (body instanceof MimeMultipart)
            releaseStreams((MimeMultipart) body);
    }

    private static void releaseStreams(MimeMultipart mp) {
        int count = mp.getBodyPartCount();
        for (int i = 0; i < count; i++) {
            DataSource body = mp.getBodyPart(i).getBody();
            if (body instanceof BinaryBody) {
                BinaryBody b = (BinaryBody) body;
                try {
                    b.getInputStream().close();
                } catch (Exception e) {
                    // 关闭失败时忽略
                }
            }
            else if (body instanceof MimeMultipart) {
                releaseStreams((MimeMultipart) body);
            }
        }
    }

    /**
     * Reads the stream to its end and returns whether its MD5 digest equals CA_STORE_MD5. The
     * digest is read as a positive BigInteger and printed as lowercase hex, which omits leading
     * zeros. Read failures become an exception; a mismatch just returns false.
     */
    private static boolean verifyChecksum(InputStream is) throws Exception {
        boolean result = false;
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] temp = new byte[8192];
        int len;
        try {
            while ((len = is.read(temp)) > 0) {
                md.update(temp, 0, len);
            }
            byte[] dig = md.digest();
            BigInteger b = new BigInteger(1,dig);
            String md5Value = b.toString(16);
            result = CA_STORE_MD5.equals(md5Value)? true : false;
        }
        catch (IOException ei) {
            throw new Exception("验证根证书IO错误", ei);
        }
        return result;
    }

    /***
     * 取电子签章数据块
     * */
    private static byte[] getSignatureBlock(LocalMessage msg) {
        return msg.getSignatureBytes();
    }

    /***
     * 从系统取受信的根证书
     * */
    private static X509Certificate[] getDefaultTrustAnchors()
            throws KeyStoreException, NoSuchAlgorithmException {

        // Use null to initialize with the system CA KeyStore
        TrustManagerFactory tm = TrustManagerFactory.getInstance("X509");
        tm.init((KeyStore) null);

        // Get X509 TrustManager
        X509TrustManager xtm;
        TrustManager[] tms = tm.getTrustManagers();
        if (tms != null && 0 < tms.length) {
            // Only the first trust manager is used, and it is taken to be an X509 one; null is
            // returned when the factory has none.
            xtm = (X509TrustManager) tms[0];
            return xtm.getAcceptedIssuers();
        }
        return null;
    }

    /**
     * The asset is opened twice because the checksum pass consumes the first stream. Loading
     * starts only after the check succeeds. Only certificate entries that hold X509 certificates
     * are kept, and each checked failure type gets its own message.
     */
    private static X509Certificate[] loadBundledCertificates(Context ctx) throws Exception{

        AssetManager assetManager = ctx.getAssets();
        InputStream checkIn = null;
        // 验证根证书库完整性
        try {
            checkIn = assetManager.open(CA_STORE_FILE);
        }
        catch (IOException ex) {
            throw new Exception("内置根证书流打开错误", ex);
        }

        try {
            if (!verifyChecksum(checkIn))
                throw new Exception("内置根证书完整性校验失败，请检查客户端完整性");
        } finally {
            if (checkIn != null) {
                try {
                    checkIn.close();
                } catch (IOException e) {
                    // Do nothing since resource cleanup
                }
            }
        }

        InputStream caStoreIn = null;
        try {
            List<X509Certificate> bundledCAs = new ArrayList<X509Certificate>();
            caStoreIn = assetManager.open(CA_STORE_FILE);
            KeyStore caStore = KeyStore.getInstance("BKS");
            caStore.load(caStoreIn, "KEYSTORE_PASSWORD".toCharArray());
            Enumeration<String> aliases = caStore.aliases();
            while (aliases.hasMoreElements()) {
                String eleStr = aliases.nextElement();
                if (caStore.isCertificateEntry(eleStr)) {
                    Certificate c = caStore.getCertificate(eleStr);
                    if (c instanceof X509Certificate) {
                        bundledCAs.add((X509Certificate) c);
                    }
                }
            }
            X509Certificate[] bundle = bundledCAs.toArray(new X509Certificate[] {});
            return bundle;
        }
        catch (IOException ex) {
            throw new Exception("读取内置根证书错误", ex);
        }
        catch (KeyStoreException ex) {
            throw new Exception("建立内置证书库错误", ex);
        }
        catch (NoSuchAlgorithmException ex) {
            throw new Exception("内置证书库算法不支持", ex);
        }
        catch (CertificateException ex) {
            throw new Exception("内置根证书加载错误", ex);
        }
        finally {
            //close stream
            if (caStoreIn != null) {
                try {
                    caStoreIn.close();
                }
                catch (IOException e) {
                    // Do nothing since resource cleanup
                }
            }
        }
    }

    /**
     * Returns null when the message has no content stream; createParser turns that into an error.
     */
    private static InputStream getSignedContentStream(LocalMessage msg) {
        InputStream is = msg.openContentStream();
        if (is != null)
            return new BufferedInputStream(is);
        return null;
    }

    /**
     * A failed build leaves the cache null, so the next call tries again. Certificates from both
     * sources are merged, and an exception is thrown only when neither source yields any.
     */
    private static synchronized PKIXParameters getTrustParameters(Context ctx) throws Exception{
        // 获取内置根证书库
        if (cachedTrustParameters == null) {
            X509Certificate[] bundledCertificates = loadBundledCertificates(ctx);
            //取系统根证书
            X509Certificate[] systemtedCertificates = getDefaultTrustAnchors();

            //构造信任锚
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
            if (bundledCertificates != null && bundledCertificates.length > 0) {
                for (X509Certificate t : bundledCertificates) {
                    trustAnchors.add(new TrustAnchor(t, null));
                }
            }

            if (systemtedCertificates != null && systemtedCertificates.length > 0) {
                for (X509Certificate t : systemtedCertificates) {
                    trustAnchors.add(new TrustAnchor(t, null));
                }
            }

            if (trustAnchors.size() == 0) {
                throw new Exception("无可信任根证书");
            }

            cachedTrustParameters = new PKIXParameters(trustAnchors);
        }
        return cachedTrustParameters;
    }

    /**
     * A multipart/signed message is detached: the parser gets the signature bytes and the rebuilt
     * first part, which is written to unsignedTmpFile. Any other type is treated as enveloped CMS
     * and parsed from the whole content stream. Both branches use digest calculators from the
     * default provider.
     */
    private static CMSSignedDataParser createParser(LocalMessage message, File unsignedTmpFile)
            throws Exception {
        CMSSignedDataParser sp;
        boolean detached = false;
        try {
            detached = message.isMimeType("multipart/signed");
        }
        catch (MessagingException ex) {
            throw new Exception("邮件类型解析错误", ex);
        }
        if (detached) { //邮件有分离式签名
            byte[] sig1 = getSignatureBlock(message);
            if (sig1 == null)
                throw new Exception("找不到签名块");
            CMSTypedStream signedContent = extractSignedContent(message, unsignedTmpFile);
            if (signedContent == null)
                throw new Exception("找不到邮件内容");
            sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), signedContent, sig1);
        }
        else {//无分离签名数据
            InputStream stream = getSignedContentStream(message);
            if (stream == null) {
                throw new Exception("密封签名邮件流获取失败");
            }
            sp = new CMSSignedDataParser(new JcaDigestCalculatorProviderBuilder().build(), stream);
        }
        return sp;
    }

    /**
     * Rebuilds the bytes of the first part of a multipart/signed message in unsignedTmpFile and
     * returns a CMS stream over that file. The caller owns that stream; verifyAndRestore closes it
     * through the parser. The message needs a multipart body with at least two parts, and the
     * parsed parts' streams are released on every path, once the first part has been written.
     */
    private static CMSTypedStream extractSignedContent(LocalMessage message, File unsignedTmpFile)
            throws Exception {
        BufferedInputStream inStream  = null;
        //取电子邮件文件路径
        String messagePath = ((LocalFolder) message.getFolder()).getMessageFilePath(message.getUid());
        MimeMessage msg;
        try {
            inStream = new BufferedInputStream(new FileInputStream(messagePath));
            // signed mail decrypted for the view is in memory only; the stored copy is encrypted
            msg = message.isSet(Flag.X_SMIME_ENCRYPTED) ? message : new MimeMessage(inStream);
        }
        finally {
            if (inStream != null) {
                IOUtils.closeQuietly(inStream);
            }
        }

        DataSource body = msg.getBody();
        if (!(body instanceof MimeMultipart)) {
            releaseStreams(msg);
            throw new Exception("邮件结构不符");
        }
        MimeMultipart multipart = (MimeMultipart) body;
        // A detached signature needs both the content part and the signature part, so fewer than
        // two parts are rejected.
        if (multipart.getBodyPartCount() < 2) {
            releaseStreams(msg);
            throw new Exception("邮件结构不符");
        }
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(unsignedTmpFile));
            writePart(out, multipart.getBodyPart(0));
            out.flush();
            InputStream fosIn = new BufferedInputStream(new FileInputStream(unsignedTmpFile));
            CMSTypedStream sc = new CMSTypedStream(fosIn);
            return sc;
        }
        finally {
            releaseStreams(msg);
            if (out != null)
                IOUtils.closeQuietly(out);
        }
    }
}

/*
 * A stand-in for the certificate server https://api.cerdb.com/default.aspx that CertManager posts
 * its forms to, which cannot be reached here. It runs on the JDK's com.sun.net.httpserver on this
 * machine's loopback with a test CA it makes when it starts, and answers the three actions:
 * RequestEmailInGetPKCS12 mails a code in the header X-WoSign-validateEmailCode (SMTP to the host
 * and port given at start); ValidateEmail checks the code and returns a PKCS#12 (Base64) with a new
 * key and a certificate for the address signed by the CA, under the given password; GetCrt returns
 * "address:Base64 certificate|..." for the addresses it has issued certificates to. Answers are
 * JSON {action, status, msg, data} with status 100, or a bare error status (201 bad address,
 * 202 bad flag, 205 no code requested, 210 wrong code). The flag is checked as CertManager signs it.
 * The app is pointed at it with the system property "secmail.cert.server" = baseUrl().
 */
package net.renrira.smail.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Runs an HTTP server on a free loopback port with an RSA certificate authority it creates and
 * self-signs at construction, and answers URL-encoded form posts to /default.aspx, which handle
 * decodes as ISO-8859-1. Before dispatching on the action, handle requires the flag field to equal
 * the hex MD5 of the email field as sent plus a fixed suffix; only then is the address lowercased
 * for use. Two maps are shared across requests: codes holds one six-digit code per address, set
 * when a code is mailed and removed once ValidateEmail matches it, and issued keeps the latest
 * certificate per address for GetCrt. So an address shows up in GetCrt only after
 * RequestEmailInGetPKCS12 and then ValidateEmail have succeeded for it. Every reply goes out as
 * HTTP 200 plain text, and any exception becomes the body "-1".
 */
public class CertServer {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final HttpServer server;
    private final String smtpHost;
    private final int smtpPort;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Map<String, X509Certificate> issued = new ConcurrentHashMap<String, X509Certificate>();

    public CertServer(String smtpHost, int smtpPort) throws Exception {
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
        caKeys = newKeyPair();
        X500Name caName = new X500Name("CN=Secmail Test CA, O=Secmail Test");
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caName,
                BigInteger.valueOf(serial.incrementAndGet()), new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 3650 * DAY), caName, caKeys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCertificate = sign(builder);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/default.aspx", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** http://<loopback>:<port>, to put in place of https://api.cerdb.com. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> form = readForm(exchange.getRequestBody());
            String action = form.get("action");
            String sent = form.get("email") == null ? "" : form.get("email");
            String email = sent.toLowerCase(Locale.US);
            if (!sign(sent).equals(form.get("flag"))) {
                answer = "202";
            } else if ("RequestEmailInGetPKCS12".equals(action)) {
                answer = requestCode(email);
            } else if ("ValidateEmail".equals(action)) {
                answer = validate(email, form.get("password"), form.get("vCode"));
            } else if ("GetCrt".equals(action)) {
                answer = certificates(email);
            } else {
                answer = "202";
            }
        } catch (Exception e) {
            answer = "-1";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String requestCode(String email) throws Exception {
        if (!email.matches("[^@\\s,]+@[^@\\s,]+")) {
            return "201";
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(email, code);
        Properties props = new Properties();
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.smtp.port", String.valueOf(smtpPort));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress("validate@cerdb.example", "Certificate Server"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(email));
        message.setSubject("邮箱验证", "UTF-8");
        message.setHeader("X-WoSign-validateEmailCode", code);
        message.setText("您申请证书的邮箱验证码：" + code, "UTF-8");
        message.setSentDate(new Date());
        Transport.send(message);
        return json("RequestEmailInGetPKCS12", "");
    }

    private String validate(String email, String password, String vCode) throws Exception {
        String code = codes.get(email);
        if (code == null) {
            return "205";
        }
        if (!code.equals(vCode)) {
            return "210";
        }
        codes.remove(email);
        KeyPair keys = newKeyPair();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCertificate,
                BigInteger.valueOf(serial.incrementAndGet()), new Date(System.currentTimeMillis() - DAY),
                new Date(System.currentTimeMillis() + 365 * DAY), new X500Name("CN=" + email + ", E=" + email),
                keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection));
        X509Certificate certificate = sign(builder);
        issued.put(email, certificate);

        KeyStore pkcs12 = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
        pkcs12.load(null, null);
        pkcs12.setKeyEntry(email, keys.getPrivate(), password.toCharArray(),
                new Certificate[] { certificate, caCertificate });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkcs12.store(out, password.toCharArray());
        return json("ValidateEmail", Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    private String certificates(String emails) throws Exception {
        StringBuilder data = new StringBuilder();
        for (String email : emails.split(",")) {
            X509Certificate certificate = issued.get(email);
            if (certificate != null) {
                if (data.length() > 0) {
                    data.append('|');
                }
                data.append(email).append(':').append(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }
        }
        return json("GetCrt", data.toString());
    }

    private static String json(String action, String data) {
        return "{\"action\":\"" + action + "\",\"status\":100,\"msg\":\"ok\",\"data\":\"" + data + "\"}";
    }

    /** The flag CertManager sends: MD5 of the comma-joined addresses and its salt, in hex. */
    private static String sign(String emails) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((emails + "SIGN_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        PrivateKey caKey = caKeys.getPrivate();
        return new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        return form;
    }
}

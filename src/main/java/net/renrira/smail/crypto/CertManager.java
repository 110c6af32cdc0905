package net.renrira.smail.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;


import net.renrira.smail.preferences.AppPreferences;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Mail Certification Manager, encapsulates interface with the Certification API.
 * <p/>
 * Provides support for storing and manipulating certifications, requesting
 * certifications, storing and generating Java Keystore, email validation, etc.
 */
public class CertManager {
    /**
     * The number of emails in one API request.
     */
    private final static int BATCH_SIZE = 20;

    /**
     * URL of the certification API
     */
    private final static String API_URL = "https://api.cerdb.com/default.aspx";

    private final static String ACTION_REQUEST_PKCS12 = "RequestEmailInGetPKCS12";
    private final static String ACTION_VALIDATE_EMAIL = "ValidateEmail";
    private final static String ACTION_GET_CRT = "GetCrt";
    private final static String BKS_TYPE = "BKS";

    // The file name of the Keystore
    private final static String KEYSTORE_FILE_NAME = "secmail.bks";

    private final static String PREF_KEY_STORE_PASSWORD = "l_k_s_p";

    static {
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private static Context appContext;
    private static KeyStore keyStore = null;
    private static File keyStoreFile = null;
    private static String storePassword;

    /**
     * Generate the sign parameter of the API request. Return null on errors.
     *
     * @param emails List of emails to be supplied in API request
     * @return The request sign
     */
    private static String computeSign(List<String> emails) {
        String sign = null;
        String key = joinEmails(emails, ",") + "SIGN_SALT_PLACEHOLDER";

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key.getBytes());
            final byte[] digest = md5.digest();
            StringBuffer hexStringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                if ((digest[i] & 0xFF) < 0x10) {
                    hexStringBuffer.append("0"
                            + Integer.toHexString(digest[i] & 0xFF));
                } else {
                    hexStringBuffer.append(Integer.toHexString(digest[i] & 0xFF));
                }
            }
            sign = hexStringBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sign;
    }

    /**
     * Load the keystore, creating it first if it does not exist. Return null on errors.
     *
     * @return key store handle
     */
    public synchronized static KeyStore loadKeyStore() {

        keyStoreFile = new File(appContext.getFilesDir(), KEYSTORE_FILE_NAME);
        FileOutputStream fos = null;
        if (!keyStoreFile.exists()) {
            final AppPreferences prefs = AppPreferences.get(appContext);
            String encryptedStorePassword = prefs.getString(PREF_KEY_STORE_PASSWORD, "0");
            try {
                if (encryptedStorePassword.equals("0")) {
                    storePassword = LocalSecurity.generateRandomString();
                    encryptedStorePassword = LocalSecurity.encryptString(storePassword, null);
                    SharedPreferences.Editor editor = prefs.getEditor();
                    editor.putString(PREF_KEY_STORE_PASSWORD, encryptedStorePassword);
                    editor.commit();
                } else {
                    storePassword = LocalSecurity.decryptString(encryptedStorePassword, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            try {
                keyStore = KeyStore.getInstance(BKS_TYPE);
                keyStore.load(null, null);
                fos = new FileOutputStream(keyStoreFile);
                keyStore.store(fos, storePassword.toCharArray());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null)
                    IOUtils.closeQuietly(fos);
            }
        }

        FileInputStream fis = null;
        try {
            // The password is kept encrypted in the preferences; restore it for an existing keystore file
            if (storePassword == null) {
                String savedPassword = AppPreferences.get(appContext).getString(PREF_KEY_STORE_PASSWORD, "0");
                if (!savedPassword.equals("0"))
                    storePassword = LocalSecurity.decryptString(savedPassword, null);
            }
            if (storePassword == null)
                return null;
            if (keyStore == null) {
                keyStore = KeyStore.getInstance(BKS_TYPE);
                fis = new FileInputStream(keyStoreFile);
                keyStore.load(fis, storePassword.toCharArray());
            }
            return keyStore;
        } catch (Exception e) {
            return null;
        } finally {
            if (fis != null)
                IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Parse data in PKCS12 form
     *
     * @param pkcs12Base64 PKCS12 form data
     * @param certPassword Certification password
     * @return a KeyStore that contains the Certification
     */
    private static KeyStore parsePkcs12(String pkcs12Base64, String certPassword) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(Base64.decode(pkcs12Base64, Base64.DEFAULT));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(bais, certPassword.toCharArray());
            return ks;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Fetch certifications for the given email address from the given sending email address. Cached certifications are used
     * if they exist. Requests to certification server otherwise.
     *
     * @param emails    List of email address to fetch certifications
     * @param fromEmail Sending email address
     * @return map from each email address to whether a certification is available for it
     */
    public synchronized static Map<String, Boolean> fetchCertificates(List<String> emails, String fromEmail) {
        Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
        for (String email : emails) {
            resultMap.put(email, false);
        }
        KeyStore ks = loadKeyStore();
        if (ks == null)
            return resultMap;

        Set<String> toBeFetched = new HashSet<String>();
        for (String email : emails) {
            Certificate certificate = getCertificate(email);
            if (certificate != null) {
                resultMap.put(email, true);
            } else {
                toBeFetched.add(email);
            }
        }

        if (toBeFetched.size() > 0) {
            List<String> fetchList = new ArrayList<String>();
            fetchList.addAll(toBeFetched);

            int total = fetchList.size();
            for (int i = 0; i < total; i += BATCH_SIZE) {
                ApiResult result = requestCertificates(fetchList.subList(i, Math.min(i + BATCH_SIZE, total)), fromEmail);
                if (result.status == ApiResult.STATUS_OK) {
                    Map<String, Certificate> certMap = parseCertificates(result.data);
                    saveCertificates(ks, certMap);
                    for (Map.Entry<String, Certificate> entry : certMap.entrySet()) {
                        resultMap.put(entry.getKey(), true);
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * Send POST request to the given URL with the given parameters. Return the response wrapped in ApiResult object.
     *
     * @param url    The URL to send request to
     * @param params Request parameters
     * @return Response wrapped in a ApiResult object
     */
    private static ApiResult postRequest(String url, Map<String, String> params) {
        BufferedReader in = null;
        ApiResult apiResult = null;
        HttpClient httpClient = null;
        try {
            httpClient = createHttpClient();
            // The system property "secmail.cert.server" points the requests at another server
            String server = System.getProperty("secmail.cert.server");
            final HttpPost httpPost = new HttpPost(server == null ? url : url.replace("https://api.cerdb.com", server));
            httpPost.setHeader("Connection", "close");
            List<NameValuePair> parameterList = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                parameterList.add(new BasicNameValuePair(entry.getKey(),
                        entry.getValue()));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(parameterList));
            HttpResponse httpResponse = httpClient.execute(httpPost);

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                apiResult = new ApiResult(EntityUtils.toString(httpResponse.getEntity()));
            } else {
                apiResult = new ApiResult("", ApiResult.STATUS_UNKNOWN_ERROR,
                        "服务端错误" + httpResponse.getStatusLine().getStatusCode(), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            apiResult = new ApiResult("", ApiResult.STATUS_UNKNOWN_ERROR, "客户端错误", "");
        } finally {
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return apiResult;
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    /**
     * Validate the given email address and import the associated certification.
     *
     * @param email    Email address to validate
     * @param password Certification password
     * @param vCode    Validation Code to be validated
     * @return true if validated
     * @throws Exception if the request fails or the certification cannot be parsed or saved
     */
    public static boolean validateAndImport(String email, String password, String vCode) throws Exception {
        final KeyStore keyStore = loadKeyStore();
        if (keyStore == null)
            return false;
        ApiResult apiResult = requestValidateEmail(email, password, vCode);
        if (apiResult.status == ApiResult.STATUS_OK) {
            final KeyStore ks = parsePkcs12(apiResult.data, password);
            if (ks == null) {
                throw new Exception("证书解析失败");
            } else {
                try {
                    String alias = ks.aliases().nextElement();
                    saveKeyEntry(keyStore, email, ks.getCertificateChain(alias), ks.getKey(alias, password.toCharArray()));
                    return true;
                } catch (Exception e) {
                    throw new Exception("证书保存失败", e);
                }
            }
        } else {
            throw new Exception(apiResult.message);
        }
    }

    /**
     * Get certification chain for the given email address from local Keystore.
     *
     * @param saveAs Email address to get certification
     * @return certification chain
     */
    public synchronized static Certificate[] getCertificateChain(String saveAs) {
        Certificate[] chain = null;
        KeyStore ks;
        try {
            ks = loadKeyStore();
            if (ks != null)
                chain = ks.getCertificateChain(saveAs);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return chain;
    }

    /**
     * Get private key for the given email address from local Keystore.
     *
     * @param saveAs Email address to get private key
     * @return Private key
     */
    public synchronized static PrivateKey getPrivateKey(String saveAs) {
        PrivateKey privateKey = null;
        KeyStore ks;
        try {
            ks = loadKeyStore();
            if (ks == null)
                return null;
            privateKey = (PrivateKey) ks.getKey(saveAs, storePassword.toCharArray());
        } catch (Exception e) {
        }
        return privateKey;
    }

    /**
     * Send Email validation request to the certification server, wrap the response in ApiResult and return it.
     *
     * @param email    Email address to validate
     * @param password Certification password
     * @param vCode    Validation Code to be validated
     * @return Response wrapped in an ApiResult
     */
    private static ApiResult requestValidateEmail(String email, String password, String vCode) {
        List<String> emails = new ArrayList<String>();
        emails.add(email);
        String sign = computeSign(emails);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("flag", sign);
        params.put("action", ACTION_VALIDATE_EMAIL);
        params.put("email", email);
        params.put("password", password);
        params.put("vCode", vCode);
        params.put("fromwhere", "MT");

        return postRequest(API_URL, params);
    }

    /**
     * Fetch certifications for the given email address from the given sending email address from the certification server.
     *
     * @param emails    List of email address to fetch certifications
     * @param fromEmail Sending email address
     * @return Response wrapped in an ApiResult
     */
    private static ApiResult requestCertificates(List<String> emails, String fromEmail) {
        String sign = computeSign(emails);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("flag", sign);
        params.put("action", ACTION_GET_CRT);
        params.put("email", joinEmails(emails, ","));
        params.put("fromEmail", fromEmail);

        return postRequest(API_URL, params);
    }

    /**
     * Delete the file of Keystore.
     */
    public static void deleteKeyStoreFile() {
        if (keyStoreFile != null)
            keyStoreFile.delete();
    }

    /**
     * Join the email address in one string with the given separator.
     *
     * @param emails    List of email address to join
     * @param separator Separator between email address
     * @return Joined string of email address
     */
    private static String joinEmails(List<String> emails, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String email : emails) {
            if (first)
                first = false;
            else
                sb.append(separator);
            sb.append(email);
        }
        return sb.toString();
    }

    /**
     * Get certification for the given email address from local Keystore.
     *
     * @param saveAs Email address to get certification
     * @return certification
     */
    public synchronized static Certificate getCertificate(String saveAs) {
        Certificate certificate = null;
        KeyStore ks;
        try {
            ks = loadKeyStore();
            if (ks != null)
                certificate = ks.getCertificate(saveAs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certificate;
    }

    public static HttpClient createHttpClient() {
        HttpClient httpClient;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 60000);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    params, schemeRegistry);

            httpClient = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            e.printStackTrace();
            httpClient = new DefaultHttpClient();
        }
        return httpClient;
    }

    public synchronized static boolean hasPrivateKey(String saveAs) {
        KeyStore ks;
        ks = loadKeyStore();
        if (ks == null)
            return false;
        else
            return getPrivateKey(saveAs) != null;
    }

    public synchronized static boolean hasCertificate(String saveAs) {
        KeyStore ks;
        ks = loadKeyStore();
        if (ks == null)
            return false;
        else
            return getCertificate(saveAs) != null;
    }

    public static boolean requestPkcs12Email(String acount) throws Exception {
        ApiResult apiResult = requestEmailPkcs12(acount);
        if (apiResult.status == ApiResult.STATUS_OK) {
            return true;
        } else {
            throw new Exception(apiResult.message);
        }
    }

    public synchronized static void removeCertificate(String saveAs) {
        KeyStore ks;
        try {
            ks = loadKeyStore();
            if (ks != null)
                ks.deleteEntry(saveAs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, Certificate> parseCertificates(String rawCrtValue) {
        Map<String, Certificate> certMap = new HashMap<String, Certificate>();
        StringTokenizer st = new StringTokenizer(rawCrtValue, "|");
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            int idx = token.indexOf(":");
            String email = token.substring(0, idx);
            X509Certificate certificate = parseX509Certificate(token.substring(idx + 1));
            if (certificate != null)
                certMap.put(email, certificate);
        }
        return certMap;
    }

    private static X509Certificate parseX509Certificate(String x509Base64) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(Base64.decode(x509Base64, Base64.DEFAULT));
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (bais != null)
                try {
                    bais.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    private static ApiResult requestEmailPkcs12(String email) {
        List<String> emails = new ArrayList<String>();
        emails.add(email);
        String sign = computeSign(emails);

        final Map<String, String> params = new HashMap<String, String>();
        params.put("flag", sign);
        params.put("action", ACTION_REQUEST_PKCS12);
        params.put("email", email);

        return postRequest(API_URL, params);
    }

    public synchronized static void saveCertificate(KeyStore keyStore, String alias, Certificate cert) {
        FileOutputStream fos = null;
        try {
            if (!hasCertificate(alias)) {
                keyStore.setCertificateEntry(alias, cert);
                fos = new FileOutputStream(keyStoreFile);
                keyStore.store(fos, storePassword.toCharArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    public synchronized static void saveKeyEntry(KeyStore keyStore, String alias, Certificate[] chain, Key key) throws Exception {
        FileOutputStream fos = null;
        try {
            keyStore.setKeyEntry(alias, key, storePassword.toCharArray(), chain);
            fos = new FileOutputStream(keyStoreFile);
            keyStore.store(fos, storePassword.toCharArray());
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    public synchronized static void saveCertificates(KeyStore keyStore, Map<String, Certificate> certMap) {
        FileOutputStream fos = null;
        try {
            for (Map.Entry<String, Certificate> entry : certMap.entrySet()) {
                if (!hasCertificate(entry.getKey())) {
                    keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
                }
            }
            fos = new FileOutputStream(keyStoreFile);
            keyStore.store(fos, storePassword.toCharArray());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }
}

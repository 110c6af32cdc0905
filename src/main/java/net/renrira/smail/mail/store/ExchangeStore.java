package net.renrira.smail.mail.store;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.Secmail;
import net.renrira.smail.download.DownloadListener;
import net.renrira.smail.eas.parser.AttachmentFetchParser;
import net.renrira.smail.eas.parser.CommandStatus;
import net.renrira.smail.eas.parser.EasParserException;
import net.renrira.smail.eas.parser.FolderInfo;
import net.renrira.smail.eas.parser.FolderSyncParser;
import net.renrira.smail.eas.parser.ProvisionParser;
import net.renrira.smail.eas.parser.SyncException;
import net.renrira.smail.eas.parser.WbxmlParser;
import net.renrira.smail.eas.parser.WbxmlSerializer;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AuthException;
import net.renrira.smail.mail.CertificateException2;
import net.renrira.smail.mail.ConnectionSecurity;
import net.renrira.smail.mail.MailMessage;
import net.renrira.smail.mail.MessagingException;
import net.renrira.smail.mail.eas.EasConstants;

/**
 * An Exchange ActiveSync server store, for "eas" store URIs ("eas+ssl+://user:password@host:port";
 * "eas" is plain HTTP, "eas+ssl" HTTPS trusting any certificate). Every command is a WBXML POST to
 * /Microsoft-Server-ActiveSync with Basic authentication and protocol version 14.0; the device
 * is provisioned when the server asks for it. The folders FolderSync reported are kept in the
 * account's preferences, so later FolderSyncs only bring changes.
 */
public class ExchangeStore extends RemoteStore {
    private static final String CONTENT_TYPE = "application/vnd.ms-sync.wbxml";
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";
    /** The HTTP status with which servers before 14.0 ask for a Provision. */
    private static final int HTTP_NEEDS_PROVISIONING = 449;
    private static final DownloadListener NOT_CANCELLED = new DownloadListener() {
        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public void onProgress(int bytes) {
        }
    };

    /** FolderSync's folders by server id; read from the preferences on first use. */
    private Map<String, FolderInfo> folders;

    public ExchangeStore(Account account, AccountInfo settings) {
        super(account, settings);
    }

    /** One request and the reading of its answer; a SyncException may ask for a Provision. */
    interface Request<T> {
        T run() throws IOException, SyncException, MessagingException;
    }

    private static Context context() {
        return Secmail.getInstance();
    }

    private static MessagingException toMessagingException(IOException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateException || t instanceof CertPathValidatorException) {
                return new CertificateException2(e.getMessage(), e);
            }
        }
        return new MessagingException("Exchange request failed: " + e.getMessage(), e);
    }

    /** Runs the request; when the server wants the device provisioned, provisions and runs it again. */
    <T> T call(Request<T> request) throws MessagingException {
        for (int attempt = 0; ; attempt++) {
            try {
                return request.run();
            } catch (SyncException e) {
                if (attempt == 0 && CommandStatus.isNeedsProvisioning(e.statusCode)) {
                    provision();
                    continue;
                }
                throw new MessagingException("Exchange server answered status " + e.statusCode, e);
            } catch (IOException e) {
                throw toMessagingException(e);
            }
        }
    }

    private String query(String command) throws UnsupportedEncodingException {
        String deviceId = account.getUuid().replace("-", "");
        return "Cmd=" + command + "&User=" + URLEncoder.encode(settings.username, "UTF-8") + "&DeviceId=" + deviceId
                + "&DeviceType=Android";
    }

    /**
     * Posts the WBXML body as the command and returns the connection with its answer.
     *
     * @throws AuthException when the server refuses the user name or password
     * @throws SyncException status 142 when the server asks for a Provision
     */
    HttpURLConnection post(String command, byte[] body) throws IOException, SyncException, MessagingException {
        boolean secure = settings.connectionSecurity != ConnectionSecurity.NONE;
        URL url = new URL(secure ? "https" : "http", settings.host, settings.port,
                "/Microsoft-Server-ActiveSync?" + query(command));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && settings.connectionSecurity == ConnectionSecurity.SSL_TLS_OPTIONAL) {
            trustAnyCertificate((HttpsURLConnection) connection);
        }
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        String credentials = settings.username + ":" + (settings.password == null ? "" : settings.password);
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        connection.setRequestProperty("MS-ASProtocolVersion", EasConstants.versionFourteen);
        connection.setRequestProperty("Content-Type", CONTENT_TYPE);
        if (account.getPolicyKey() != null) {
            connection.setRequestProperty("X-MS-PolicyKey", account.getPolicyKey());
        }
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            return connection;
        }
        connection.disconnect();
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthException("The Exchange server refused the user name or password");
        }
        if (code == HTTP_NEEDS_PROVISIONING) {
            throw new SyncException(142);
        }
        if (code >= 500) {
            throw new IOException("Exchange server error " + code + " for " + command);
        }
        throw new MessagingException("Exchange server refused " + command + " with HTTP " + code);
    }

    /** Posts the command and reads the whole answer; empty when the server sent none. */
    byte[] execute(String command, byte[] body) throws IOException, SyncException, MessagingException {
        HttpURLConnection connection = post(command, body);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            AttachmentFetchParser.copyStream(in, answer);
            in.close();
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void trustAnyCertificate(HttpsURLConnection connection) throws IOException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setHostnameVerifier((hostname, session) -> true);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private ProvisionParser provisionRequest(String policyKey) throws IOException, SyncException, MessagingException {
        WbxmlSerializer s = new WbxmlSerializer().start(901).start(902).start(903).data(904, POLICY_TYPE);
        if (policyKey != null) {
            s.data(905, policyKey).data(907, "1");
        }
        s.end().end().end();
        ProvisionParser parser = new ProvisionParser(new ByteArrayInputStream(execute("Provision", s.toByteArray())));
        parser.parseResponse();
        return parser;
    }

    /**
     * Gets the device a policy key: asks for the policy, then acknowledges it. A server without a
     * policy for the device leaves the account without a key.
     */
    void provision() throws MessagingException {
        account.setPolicyKey(null);
        try {
            String temporaryKey = provisionRequest(null).getPolicyKey();
            if (temporaryKey != null) {
                account.setPolicyKey(provisionRequest(temporaryKey).getPolicyKey());
            }
        } catch (SyncException e) {
            throw new MessagingException("Exchange server refused the Provision with status " + e.statusCode, e);
        } catch (IOException e) {
            throw toMessagingException(e);
        }
    }

    /** Provisions the device and asks for the folder hierarchy. */
    @Override
    public void checkSettings() throws MessagingException {
        provision();
        call(() -> {
            String key = account.getSyncKey() == null ? "0" : account.getSyncKey();
            byte[] request = new WbxmlSerializer().start(470).data(466, key).end().toByteArray();
            new FolderSyncParser(context(), new ByteArrayInputStream(execute("FolderSync", request)), account, true)
                    .parseResponse();
            return null;
        });
    }

    private String foldersKey() {
        return account.getUuid() + ".easFolders";
    }

    private Map<String, FolderInfo> knownFolders() {
        if (folders == null) {
            folders = new LinkedHashMap<String, FolderInfo>();
            String saved = AccountManager.getInstance(context()).getPreferences().getString(foldersKey(), null);
            if (saved != null) {
                try {
                    JSONArray array = new JSONArray(saved);
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray f = array.getJSONArray(i);
                        folders.put(f.getString(1), new FolderInfo(f.getString(0), f.getString(1), f.getString(2),
                                f.getInt(3)));
                    }
                } catch (JSONException e) {
                    folders.clear();
                }
            }
        }
        return folders;
    }

    private void saveFolders() {
        JSONArray array = new JSONArray();
        for (FolderInfo f : folders.values()) {
            array.put(new JSONArray().put(f.displayName).put(f.serverId).put(f.parentId).put(f.type));
        }
        AccountManager.getInstance(context()).getPreferences().edit().putString(foldersKey(), array.toString()).apply();
    }

    /**
     * Brings the folder list up to date with FolderSync. A hierarchy the server reset is asked
     * for again from key "0".
     */
    synchronized void folderSync() throws MessagingException {
        final Map<String, FolderInfo> known = knownFolders();
        for (int round = 0; round < 2; round++) {
            boolean reset = call(() -> {
                String key = known.isEmpty() || account.getSyncKey() == null ? "0" : account.getSyncKey();
                byte[] request = new WbxmlSerializer().start(470).data(466, key).end().toByteArray();
                FolderSyncParser parser = new FolderSyncParser(context(),
                        new ByteArrayInputStream(execute("FolderSync", request)), account, false);
                boolean hierarchyReset = parser.parseResponse();
                if ("0".equals(key)) {
                    known.clear();
                }
                for (FolderInfo added : parser.getAddedFolders()) {
                    known.put(added.serverId, added);
                }
                for (FolderInfo updated : parser.getUpdatedFolders()) {
                    FolderInfo old = known.get(updated.serverId);
                    if (old != null) {
                        known.put(updated.serverId, new FolderInfo(
                                updated.displayName != null ? updated.displayName : old.displayName, old.serverId,
                                updated.parentId != null ? updated.parentId : old.parentId, old.type));
                    }
                }
                for (FolderInfo deleted : parser.getDeletedFolders()) {
                    known.remove(deleted.serverId);
                }
                return hierarchyReset;
            });
            if (!reset) {
                break;
            }
            known.clear();
        }
        saveFolders();
    }

    /** The app's name of a server folder: the account's names for inbox, drafts, trash and sent. */
    String localName(FolderInfo folder) {
        switch (folder.type) {
            case 2:
                return account.getInboxFolderName();
            case 3:
                return account.getDraftsFolderName();
            case 4:
                return account.getTrashFolderName();
            case 5:
                return account.getSentFolderName();
            default:
                return folder.displayName;
        }
    }

    /** The server folder of the app's folder name, null when the server has none. */
    synchronized FolderInfo findFolder(String name) throws MessagingException {
        if (knownFolders().isEmpty()) {
            folderSync();
        }
        for (FolderInfo folder : folders.values()) {
            if (name.equals(localName(folder))) {
                return folder;
            }
        }
        return null;
    }

    @Override
    public SyncFolder getFolder(String name) {
        return new SyncFolder(this, name);
    }

    @Override
    public List<RemoteFolder> getFolders(boolean forceListAll) throws MessagingException {
        folderSync();
        List<RemoteFolder> list = new ArrayList<RemoteFolder>();
        synchronized (this) {
            for (FolderInfo folder : folders.values()) {
                list.add(getFolder(localName(folder)));
            }
        }
        return list;
    }

    /**
     * Fetches an attachment by the file reference a Sync gave (ItemOperations) and writes its
     * content to out.
     */
    void fetchAttachment(final String fileReference, final OutputStream out) throws MessagingException {
        call(() -> {
            byte[] request = new WbxmlSerializer().start(1285).start(1286).data(1287, "Mailbox")
                    .data(1105, fileReference).end().end().toByteArray();
            HttpURLConnection connection = post("ItemOperations", request);
            try {
                InputStream in = connection.getInputStream();
                AttachmentFetchParser parser = new AttachmentFetchParser(in, out, NOT_CANCELLED);
                parser.parseResponse();
                in.close();
                if (parser.getStatus() != 1) {
                    throw new SyncException(parser.getStatus());
                }
            } finally {
                connection.disconnect();
            }
            return null;
        });
    }

    /** Sends the message (SendMail); the server keeps a copy in its sent items. */
    public void sendMessage(MailMessage message) throws MessagingException {
        ByteArrayOutputStream mime = new ByteArrayOutputStream();
        try {
            message.writeTo(mime);
        } catch (IOException e) {
            throw new MessagingException("Unable to write the message", e);
        }
        final byte[] request = new WbxmlSerializer().start(1349)
                .data(1361, Long.toString(System.currentTimeMillis()))
                .tag(1352).start(1360).opaque(mime.toByteArray()).end().end().toByteArray();
        call(() -> {
            byte[] answer = execute("SendMail", request);
            if (answer.length == 0) {
                return null;
            }
            // Only a failure has an answer: SendMail with its Status.
            new WbxmlParser(new ByteArrayInputStream(answer)) {
                @Override
                public boolean parseResponse() throws IOException, SyncException {
                    if (nextTag(0) != 1349) {
                        throw new EasParserException(this);
                    }
                    while (nextTag(0) != END) {
                        if (tag == 1362) {
                            int status = readInt();
                            if (status != 1) {
                                throw new SyncException(status);
                            }
                        } else {
                            skip();
                        }
                    }
                    return false;
                }
            }.parseResponse();
            return null;
        });
    }
}

/*
 * Static helpers that send requests to a webmail server over one lazily built, shared HttpClient
 * and return the response body as a string. Most methods build a URL from a server base, a path
 * constant and a session id. They wrap a JSON body via setJsonContentType, add the common headers
 * and, where given, a cookie, then execute through getClient. login returns the server's JSON with
 * a cookie string added for later calls. Failures come back as an empty string, or as null after
 * an exception in the two address-book calls, rather than as thrown exceptions.
 */
package net.renrira.smail.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi {

    /**
     * 1000 * 60 = 60000 ms, one minute, which the one-argument getClient uses for both the connect
     * and the read timeout; the two caps below limit the pool to 20 connections per route and 50
     * overall.
     */
    public static final int TIMEOUT_MS = 1000 * 60;
    public static final int MAX_CONNECTIONS_PER_ROUTE = 20;
    public static final int MAX_TOTAL_CONNECTIONS = 50;

    /**
     * Built once by getClient and reused by every request; connectionManager is the pool behind
     * it, kept so expired connections can be closed when the client is reused.
     */
    private static HttpClient sharedClient;
    private static ClientConnectionManager connectionManager;

    public static final String URL_QUERY_DOMAIN = "https://mailcloud.example/querydomain/query?domain=";

    /**
     * Path constants are appended to a server base URL, and the uid or sid value is concatenated
     * directly after the trailing '='.
     */
    public static final String PATH_LOGIN = "/s/json?func=user:login&uid=";

    public static final String PATH_GET_ATTRS = "/s/json?func=user:getAttrs&sid=";

    public static final String PATH_RECALL_MESSAGE = "/s/json?func=mbox:recallMessage2&sid=";

    public static final String PATH_PASSWORD_KEY = "/s/json?func=user:getPasswordKey";

    public static final String PATH_GET_USER_ATTRS = "/s/json?func=user:getAttrs&sid=";

    /**
     * Issues a GET for the domain and returns the body text, or an empty string when the status is
     * not 200 or an IOException occurs; an error body is consumed so its pooled connection is
     * released.
     */
    public static String queryDomain(Context context, String domain) {
        String uri = URL_QUERY_DOMAIN + domain;
        // The system property "secmail.webmail.server" points the query at another server
        String server = System.getProperty("secmail.webmail.server");
        if (server != null) {
            // replace swaps every occurrence of the default host prefix, so a property value S
            // gives S/querydomain/query?domain=<domain>.
            uri = uri.replace("https://mailcloud.example", server);
        }

        HttpGet httpGet = new HttpGet(uri);
        String result = "";
        try {
            HttpResponse response = getClient(context).execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                result = "";
            } else {
                result = StreamUtils.readString(context, response.getEntity().getContent());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return  result;
    }

    /**
     * Sends body.toString() as a UTF-8 JSON POST to the full URL given and returns the response
     * text on status 200, otherwise an empty string. Any exception, including the one from a null
     * body, is caught and also yields an empty string.
     */
    public static String postJson(Context context, String url, Object body) {
        String result = "";
        StringEntity entity = null;
        try {
            String content = body.toString();
            entity = new StringEntity(content, "utf-8");
            setJsonContentType(entity);

            HttpPost httpPost = new HttpPost(url);
            setCommonHeaders(httpPost);

            httpPost.setEntity(entity);
            HttpResponse response = getClient(context).execute(httpPost);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                result = EntityUtils.toString(resEntity);
                if (resEntity != null) {
                    resEntity.consumeContent();
                }
            } else if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  result;
    }

    /**
     * Posts the uid and the md5 hex of the password to the login path. On status 200 it returns
     * the server's JSON object with an added "cookie" field built from the Set-Cookie headers; any
     * other status, unparseable JSON or other exception gives an empty string.
     */
    public static String login(Context context, String serverUrl, String uid, String password) {
        String result;

        try {
            String uri = serverUrl + PATH_LOGIN + uid;
            JSONObject body = new JSONObject();
            body.put("uid", uid);
            body.put("password", md5(password));
            String content = body.toString();
            StringEntity entity = new StringEntity(content, "utf-8");
            setJsonContentType(entity);

            HttpPost httpPost = new HttpPost(uri);
            setCommonHeaders(httpPost);

            httpPost.setEntity(entity);
            HttpResponse response = getClient(context).execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();

            HttpEntity resEntity = response.getEntity();
            // Reading the body here drains the entity whatever the status; a null entity makes
            // EntityUtils throw, which lands in the catch with an empty result.
            String loginInfo = EntityUtils.toString(resEntity);

            if (statusCode != HttpStatus.SC_OK) {
                result = "";
            } else {
                if (resEntity != null) {
                    resEntity.consumeContent();
                }
                String cookies = cookiesToString(response.getHeaders("Set-Cookie"));
                JSONObject loginObject = new JSONObject(loginInfo);
                // putOpt stores the key only for a non-null value; cookiesToString never returns
                // null, so an empty string is stored when no Set-Cookie header came back.
                loginObject.putOpt("cookie", cookies);
                result = loginObject.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    /**
     * Posts a fixed body asking for the optional attribute "$ajc", with the session cookie
     * attached. It returns the response on status 200, and an empty string on any other status or
     * any exception.
     */
    public static String getAttrs(Context context, String serverUrl, String sid, String cookie) {
        String result = "";
        String uri = serverUrl + PATH_GET_USER_ATTRS + sid;
        try {
            StringEntity stringEntity = new StringEntity("{\"optionalAttrIds\": [\"$ajc\"]}", "utf-8");
            setJsonContentType(stringEntity);

            HttpPost httpPost = new HttpPost(uri);
            setCommonHeaders(httpPost);
            setCookieHeader(httpPost, cookie);
            httpPost.setEntity(stringEntity);

            HttpResponse response = getClient(context).execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
                if (entity != null) {
                    entity.consumeContent();
                }
            } else if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Wraps header in a LoginHeader so Gson emits a pretty-printed {"header": ...}; with HTML
     * escaping off, characters such as '<' or '=' are written literally. The body is then posted
     * with the cookie. It returns the response on 200, otherwise an empty string; only encoding,
     * protocol and I/O exceptions are caught here.
     */
    public static String recallMessage(Context context, String serverUrl, String sid, String header, String cookie) {
        String result = "";
        String uri = serverUrl + PATH_RECALL_MESSAGE + sid;

        try {
            LoginHeader loginHeader = new LoginHeader();
            loginHeader.header = header;
            Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            String content = gson.toJson(loginHeader);
            StringEntity stringEntity = new StringEntity(content, "utf-8");
            setJsonContentType(stringEntity);

            HttpPost httpPost = new HttpPost(uri);
            setCommonHeaders(httpPost);
            setCookieHeader(httpPost, cookie);
            httpPost.setEntity(stringEntity);

            HttpResponse response = getClient(context).execute(httpPost);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
                if (entity != null) {
                    entity.consumeContent();
                }

            } else if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or an empty string if the algorithm
     * is unavailable; login sends this value as the password field.
     */
    public static String md5(String text) {
        MessageDigest m;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // Each char is narrowed to a single byte before hashing
        char[] chars = text.toCharArray();
        byte[] data = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // For example 'a' (0x61) stays 0x61, while a char such as U+0141 keeps only its low
            // byte, 0x41.
            data[i] = (byte) chars[i];
        }
        byte[] md5 = m.digest(data);

        String result =  toHex(md5);
        return result;
    }



    /**
     * Emits two characters per byte, high nibble first, so 16 digest bytes give 32 characters;
     * masking with 0xf keeps each index in 0..15, so only '0'-'9' and 'a'-'f' appear.
     */
    public static String toHex(byte[] data) {
        char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
                'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v',
                'w', 'x', 'y', 'z'};


        char[] outChars = new char[data.length * 2];
        int i = 0;
        for (byte b : data) {
            // The mask also removes sign extension: for byte -1, b >> 4 is -1, which masks to 15,
            // so 0xFF becomes "ff".
            outChars[i++] = hexChars[(b >> 4) & 0xf];
            outChars[i++] = hexChars[b & 0xf];
        }
        return new String(outChars);
    }

    /**
     * Flattens every Set-Cookie header into name=value pairs, each ending in ';', and drops
     * attributes such as Path. For example, headers "a=1; Path=/" and "b=2" give "a=1;b=2;"; with
     * no headers the result is an empty string.
     */
    private static String cookiesToString(Header[] headers) {
        StringBuilder sb = new StringBuilder();
        for (Header header : headers) {
            List<HttpCookie> cookies = HttpCookie.parse(header.getValue());
            for (HttpCookie cookie : cookies) {
                sb.append(cookie.getName()).append("=").append(cookie.getValue()).append(";");
            }
        }
        return sb.toString();
    }


    public static HttpClient getClient(Context context) {
        return getClient(context, TIMEOUT_MS, TIMEOUT_MS);
    }

    /**
     * The first call builds the client with the timeouts passed in; later calls return that same
     * instance whatever the arguments and first close pooled connections whose keep-alive has
     * expired. The pooling manager is shared by concurrent requests, and it registers http on port
     * 80 and https on port 443.
     */
    public static HttpClient getClient(Context context, int connTimeout, int socketTimeout) {
        if (sharedClient != null) {
            if (connectionManager != null) {
                connectionManager.closeExpiredConnections();
            }
            return sharedClient;
        }
        HttpParams pm = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(pm, connTimeout);
        HttpConnectionParams.setSoTimeout(pm, socketTimeout);
        ConnManagerParams.setMaxConnectionsPerRoute(pm, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
        ConnManagerParams.setMaxTotalConnections(pm, MAX_TOTAL_CONNECTIONS);
        SchemeRegistry sm = new SchemeRegistry();
        sm.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
        factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        sm.register(new Scheme("https", factory, 443));

        connectionManager = new ThreadSafeClientConnManager(pm, sm);
        sharedClient = new DefaultHttpClient(connectionManager, pm);
        // Lets the shared client follow redirects automatically.
        sharedClient.getParams().setParameter("http.protocol.handle-redirects", true);

        return sharedClient;
    }

    /**
     * Every POST built here gets the same Accept header and a keep-alive Connection header.
     */
    private static void setCommonHeaders(HttpPost httpPost) {
        httpPost.setHeader("Accept", "Accept text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        httpPost.setHeader("Connection", "keep-alive");
    }

    /**
     * A null cookie leaves the header unset; any other value, even an empty one, replaces an
     * existing Cookie header.
     */
    private static void setCookieHeader(HttpPost httpPost, String cookie) {
        if (cookie != null) {
            httpPost.setHeader("Cookie", cookie);
        }
    }

    /**
     * Labels the entity as text/x-json; the bytes themselves were already encoded as UTF-8 by the
     * StringEntity constructor.
     */
    private static void setJsonContentType(StringEntity entity) {
        entity.setContentEncoding("UTF-8");
        entity.setContentType("text/x-json");
    }

    public static String listExAddresses(Context context, String serverUrl, String sid, String dn, String cookie) {
        try {
            JSONObject object = new JSONObject();

            if (dn != null) {
                object.put("dn", dn);
            }
            JSONArray array = new JSONArray();
            array.put("email");
            array.put("true_name");
            array.put("@id");
            object.put("returnAttrs", array);
            object.put("recursive", true);

            StringEntity stringEntity = new StringEntity(object.toString(), "utf-8");
            setJsonContentType(stringEntity);

            String uri = serverUrl + "/s/json?func=oab:listEx&sid=" + sid;
            HttpPost httpPost = new HttpPost(uri);
            setCommonHeaders(httpPost);
            setCookieHeader(httpPost, cookie);
            httpPost.setEntity(stringEntity);
            HttpResponse response = getClient(context).execute(httpPost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                return "";
            }
            String result = EntityUtils.toString(response.getEntity());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Requests directories under the fixed dn "a" with only the email attribute; like
     * listExAddresses, it returns "" for a non-200 status and null after an exception.
     */
    public static String getDirectories(Context context, String serverUrl, String sid, String cookie) {
        try {
            JSONObject object = new JSONObject();
            object.put("dn", "a");
            JSONArray array = new JSONArray();
            array.put("email");
            object.put("attrIds", array);

            StringEntity stringEntity = new StringEntity(object.toString(), "utf-8");
            setJsonContentType(stringEntity);

            String uri = serverUrl + "/s/json?func=oab:getDirectories&sid=" + sid;
            HttpPost httpPost = new HttpPost(uri);
            setCommonHeaders(httpPost);
            setCookieHeader(httpPost, cookie);
            httpPost.setEntity(stringEntity);
            HttpResponse response = getClient(context).execute(httpPost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                return "";
            }
            String result = EntityUtils.toString(response.getEntity());
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

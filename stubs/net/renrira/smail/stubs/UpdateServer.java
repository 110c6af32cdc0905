/*
 * A stand-in for the app's update server (UpdateChecker's http://updates.example/...), which
 * cannot be reached here. It runs on the JDK's com.sun.net.httpserver on this machine's loopback
 * and serves the published files: the update description (Base64 of the 3DES-encrypted JSON, as
 * the real server sends it) and the package, with HTTP Range requests for the block download.
 * The app is pointed at it with the system property "secmail.update.server" = baseUrl().
 */
package net.renrira.smail.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    /** Each request as "path Range", e.g. "/mail/android/v2/secmail.apk bytes=0-99". */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final HttpServer server;
    private volatile int holdAfter = -1;
    private volatile CountDownLatch hold;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** http://<loopback>:<port>, to put in place of http://updates.example. */
    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void publish(String path, byte[] content) {
        files.put(path, content);
    }

    /** The update description as the server publishes it: Base64 of the 3DES-encrypted JSON. */
    public static byte[] encryptInfo(String json, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("desede").generateSecret(new DESedeKeySpec(key)));
        return Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The next Range request stops after this many body bytes until release(); the rest then
     * follows in small paced writes, like a slow link.
     */
    public void holdAfter(int bytes) {
        hold = new CountDownLatch(1);
        holdAfter = bytes;
    }

    public void release() {
        if (hold != null) {
            hold.countDown();
        }
    }

    public void stop() {
        release();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(path + (range == null ? "" : " " + range));
        byte[] body = files.get(path);
        try {
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            int start = 0;
            int end = body.length - 1;
            int status = 200;
            int stopAt = -1;
            if (range != null) {
                Matcher m = RANGE.matcher(range);
                if (m.matches()) {
                    start = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Integer.parseInt(m.group(2)));
                    }
                }
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                stopAt = holdAfter;
                holdAfter = -1;
            }
            int length = end - start + 1;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(status, length);
            OutputStream out = exchange.getResponseBody();
            if (stopAt < 0 || stopAt >= length) {
                out.write(body, start, length);
            } else {
                out.write(body, start, stopAt);
                out.flush();
                hold.await(30, TimeUnit.SECONDS);
                for (int pos = stopAt; pos < length; pos += 4096) {
                    out.write(body, start + pos, Math.min(4096, length - pos));
                    out.flush();
                    Thread.sleep(10);
                }
            }
            out.close();
        } catch (IOException | InterruptedException e) {
            // the client went away (the downloader reads only the size from a plain GET)
        } finally {
            exchange.close();
        }
    }
}

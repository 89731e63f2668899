/* Stands in for the vendor's API server (Commons.WEB_URL), its version file (Commons.appUpdate) and its file host. */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small HTTP server on 127.0.0.1 answering the app's API under /api/, the version file and its
 * package under /app/, uploaded files under /files/ and device reports at /device/report.
 */
public class StandInServer {
    private final HttpServer http;
    private final Store store;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger fileCount = new AtomicInteger();
    private final byte[] apk;

    private StandInServer(HttpServer http, Store store) throws IOException {
        this.http = http;
        this.store = store;
        // The package: a plain zip with one text entry, not signed by the app's signer.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(b);
        z.putNextEntry(new ZipEntry("readme.txt"));
        z.write("Stand-in package: not a signed build of the app.".getBytes(StandardCharsets.UTF_8));
        z.close();
        apk = b.toByteArray();
    }

    /** Starts a stand-in on 127.0.0.1:port (0 = a free port) with the store read from stubs/server/data.json. */
    public static StandInServer start(int port) throws IOException {
        // Binds only the loopback address, so only this machine can reach it, unlike the vendor's
        // server, which the app reaches over the network.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StandInServer s = new StandInServer(http, Store.load("stubs/server/data.json"));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(ex);
            }
        });
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The server's root, "http://127.0.0.1:PORT/" (what DeviceStandIn.report takes). */
    public String root() { return "http://127.0.0.1:" + port() + "/"; }

    /** The WEB_URL the app uses. */
    public String baseUrl() { return root() + "api/"; }

    /** The version file's URL (Commons.appUpdate). */
    public String updateUrl() { return root() + "app/androidVersion.json"; }

    /** The version the version file announces (the app updates when it exceeds its versionCode). */
    public void setVersion(int version) { store.setVersion(version); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new HashMap<String, String>();
            form(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Object[] file = null;
            if (type != null && type.startsWith("multipart/")) file = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p);
            else form(new String(body, StandardCharsets.UTF_8), p);
            JsonObject answer;
            if (path.equals("/app/androidVersion.json")) {
                answer = new JsonObject();
                answer.addProperty("version", store.version());
                answer.addProperty("url", root() + "app/download.apk");
            } else if (path.equals("/app/download.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
                return;
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                send(ex, 200, URLConnection.guessContentTypeFromName(path), files.get(path.substring(7)));
                return;
            } else if (path.equals("/device/report")) {
                answer = store.report(p);
            } else if (path.equals("/api/AppUpload/ImagesUpload")) {
                answer = upload(file, p);
            } else {
                answer = path.startsWith("/api/") ? store.call(path.substring(5), p) : null;
                if (answer == null) {
                    reply(ex, 404, Store.answer(false, "没有这个接口: " + path));
                    return;
                }
            }
            reply(ex, 200, answer);
        } catch (RuntimeException e) {
            reply(ex, 200, Store.answer(false, "参数错误: " + e));
        }
    }

    /** Stores the uploaded file under /files/ once the store accepts it for the member or repair. */
    private JsonObject upload(Object[] file, Map<String, String> p) {
        if (file == null) return Store.answer(false, "没有上传文件");
        String given = (String) file[0];
        String ext = given.matches(".*\\.[A-Za-z0-9]{1,5}") ? given.substring(given.lastIndexOf('.')) : ".png";
        String name = "f" + fileCount.incrementAndGet() + ext;
        JsonObject answer = store.upload(p.get("type"), p.get("id"), root() + "files/" + name);
        if ("1".equals(answer.get("result").getAsString())) files.put(name, (byte[]) file[1]);
        return answer;
    }

    private static void reply(HttpExchange ex, int code, JsonObject answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Store.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(code, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    /** Adds the pairs of a query string or url-encoded form to p. */
    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Puts a multipart body's text parts into p; returns its first file part as {file name, bytes}, or null. */
    private static Object[] multipart(byte[] body, String boundary, Map<String, String> p) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Object[] file = null;
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, next = indexOf(body, sep, start), headEnd = indexOf(body, blank, start);
            if (next < 0) break;
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name"), fileName = attr(head, "filename");
                if (fileName != null) {
                    if (file == null) file = new Object[] {fileName, data};
                } else if (name != null) {
                    p.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return file;
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Runs a stand-in on the port given as the first argument (0 = a free one) until the process ends. */
    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("WEB_URL=" + s.baseUrl());
        System.out.println("appUpdate=" + s.updateUrl());
    }
}
